// Stand-in for the IDE's chooser-popup builder (the host is not available here): a popup around a list, table or
// tree; Enter or a double-click chooses the selection, calls the chosen callbacks and closes the popup.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.ui.GenericListComponentUpdater;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.ActiveComponent;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.popup.AbstractPopup;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

public class PopupChooserBuilder<T> implements IPopupChooserBuilder<T> {
  private final JComponent chooser;
  private final List<JBPopupListener> listeners = new CopyOnWriteArrayList<>();
  private String title;
  private Consumer<? super T> itemChosen;
  private Consumer<? super java.util.Set<T>> itemsChosen;
  private Runnable chosenRunnable;
  private Function<? super T, String> namer;
  private int visibleRowCount = 15;
  private boolean autoselectOnMouseMove;
  private boolean autoPackHeightOnFiltering = true;

  public PopupChooserBuilder(JTable table) {
    chooser = table;
  }

  public PopupChooserBuilder(JList<T> list) {
    chooser = list;
  }

  public PopupChooserBuilder(JTree tree) {
    chooser = tree;
  }

  @Override
  public JBPopup createPopup() {
    // The namer, row count and autoselect setting are not used here, while the IDE's builder
    // filters the items by the namer as the user types, sizes the list to the row count and
    // selects rows under a moving mouse.
    AbstractPopup popup = new AbstractPopup(new JBScrollPane(chooser), title, null);
    listeners.forEach(popup::addListener);
    chooser.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) choose(popup);
      }
    });
    chooser.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) choose(popup);
      }
    });
    return popup;
  }

  @SuppressWarnings("unchecked")
  private void choose(AbstractPopup popup) {
    popup.setOk(true);
    if (chooser instanceof JList<?> list) {
      List<T> selected = ((JList<T>)list).getSelectedValuesList();
      if (itemChosen != null && !selected.isEmpty()) itemChosen.consume(selected.get(0));
      if (itemsChosen != null) itemsChosen.consume(new LinkedHashSet<>(selected));
    }
    if (chosenRunnable != null) chosenRunnable.run();
    popup.cancel();
  }

  @Override
  public PopupChooserBuilder<T> setTitle(String title) {
    this.title = title;
    return this;
  }

  @Override
  public IPopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
    itemChosen = callback;
    return this;
  }

  public IPopupChooserBuilder<T> setItemsChosenCallback(Consumer<? super java.util.Set<T>> callback) {
    itemsChosen = callback;
    return this;
  }

  public PopupChooserBuilder<T> setItemChosenCallback(Runnable runnable) {
    chosenRunnable = runnable;
    return this;
  }

  public PopupChooserBuilder<T> addListener(JBPopupListener listener) {
    listeners.add(listener);
    return this;
  }

  public PopupChooserBuilder<T> setNamerForFiltering(Function<? super T, String> namer) {
    this.namer = namer;
    return this;
  }

  public Function<? super T, String> getItemsNamer() {
    return namer;
  }

  @SuppressWarnings("unchecked")
  public IPopupChooserBuilder<T> setSelectedValue(T preselection, boolean shouldScroll) {
    if (chooser instanceof JList<?> list) ((JList<T>)list).setSelectedValue(preselection, shouldScroll);
    return this;
  }

  public IPopupChooserBuilder<T> setSelectionMode(int selection) {
    if (chooser instanceof JList<?> list) list.setSelectionMode(selection);
    return this;
  }

  @SuppressWarnings("unchecked")
  public IPopupChooserBuilder<T> setRenderer(ListCellRenderer<? super T> renderer) {
    if (chooser instanceof JList<?> list) ((JList<T>)list).setCellRenderer(renderer);
    return this;
  }

  public IPopupChooserBuilder<T> setFont(Font font) {
    chooser.setFont(font);
    return this;
  }

  public int getVisibleRowCount() {
    return visibleRowCount;
  }

  public IPopupChooserBuilder<T> setVisibleRowCount(int visibleRowCount) {
    this.visibleRowCount = visibleRowCount;
    return this;
  }

  public JComponent getChooserComponent() {
    return chooser;
  }

  public JComponent getPreferableFocusComponent() {
    return chooser;
  }

  public void addCenterComponentToContentPane(JPanel contentPane, JComponent component) {
    contentPane.add(component, BorderLayout.CENTER);
  }

  public PopupChooserBuilder<T> setAutoselectOnMouseMove(boolean doAutoSelect) {
    autoselectOnMouseMove = doAutoSelect;
    return this;
  }

  public boolean isAutoselectOnMouseMove() {
    return autoselectOnMouseMove;
  }

  public IPopupChooserBuilder<T> setAutoPackHeightOnFiltering(boolean autoPackHeightOnFiltering) {
    this.autoPackHeightOnFiltering = autoPackHeightOnFiltering;
    return this;
  }

  public boolean isAutoPackHeightOnFiltering() {
    return autoPackHeightOnFiltering;
  }

  /** No background updater: the items are given at once. */
  public GenericListComponentUpdater<T> getBackgroundUpdater() {
    return null;
  }

  // Options of the host's popup window that this stand-in's plain window does not use.
  public PopupChooserBuilder<T> setSouthComponent(JComponent cmp) { return this; }
  public PopupChooserBuilder<T> setCouldPin(Processor<? super JBPopup> callback) { return this; }
  public PopupChooserBuilder<T> setRequestFocus(boolean requestFocus) { return this; }
  public PopupChooserBuilder<T> setResizable(boolean forceResizable) { return this; }
  public PopupChooserBuilder<T> setMovable(boolean forceMovable) { return this; }
  public PopupChooserBuilder<T> setDimensionServiceKey(String key) { return this; }
  public PopupChooserBuilder<T> setUseDimensionServiceForXYLocation(boolean use) { return this; }
  public PopupChooserBuilder<T> setCommandButton(ActiveComponent commandButton) { return this; }
  public PopupChooserBuilder<T> setModalContext(boolean modalContext) { return this; }
  public PopupChooserBuilder<T> setMinSize(Dimension dimension) { return this; }
  public PopupChooserBuilder<T> registerKeyboardAction(KeyStroke keyStroke, ActionListener actionListener) { return this; }
  public PopupChooserBuilder<T> setCancelKeyEnabled(boolean enabled) { return this; }
  /**
   * Ignored here, while the IDE calls this before closing and keeps the popup open when it returns
   * false.
   */
  public PopupChooserBuilder<T> setCancelCallback(Computable<Boolean> callback) { return this; }
  public PopupChooserBuilder<T> setCancelOnClickOutside(boolean cancelOnClickOutside) { return this; }
  public PopupChooserBuilder<T> setSettingButton(Component button) { return this; }
  public PopupChooserBuilder<T> setFilteringEnabled(Function<Object, String> namer) { return this; }
  public PopupChooserBuilder<T> setFilterAlwaysVisible(boolean state) { return this; }
  public PopupChooserBuilder<T> setAutoSelectIfEmpty(boolean autoSelect) { return this; }
  /**
   * Ignored, so only Enter and a double-click choose here, while the IDE's builder makes this key
   * choose too.
   */
  public PopupChooserBuilder<T> addAdditionalChooseKeystroke(KeyStroke keyStroke) { return this; }
  public PopupChooserBuilder<T> setContentSplitter(JBSplitter splitter) { return this; }
  public PopupChooserBuilder<T> setAdText(String ad) { return this; }
  public PopupChooserBuilder<T> setAdText(String ad, int alignment) { return this; }
  /**
   * Ignored, so Enter always closes the popup here, while in the IDE false stops Enter from
   * closing it.
   */
  public PopupChooserBuilder<T> setCloseOnEnter(boolean closeOnEnter) { return this; }
  public PopupChooserBuilder<T> setFocusOwners(Component[] focusOwners) { return this; }
  public PopupChooserBuilder<T> setEastComponent(JComponent cmp) { return this; }
  public PopupChooserBuilder<T> setAlpha(float alpha) { return this; }
  public PopupChooserBuilder<T> setMayBeParent(boolean mayBeParent) { return this; }
  public PopupChooserBuilder<T> setCancelOnWindowDeactivation(boolean cancelOnWindowDeactivation) { return this; }
  /**
   * Ignored, so a change of selection calls nothing here, while the IDE's builder calls this with
   * each newly selected item.
   */
  public IPopupChooserBuilder<T> setItemSelectedCallback(Consumer<? super T> callback) { return this; }
  public IPopupChooserBuilder<T> withHintUpdateSupply() { return this; }
  public IPopupChooserBuilder<T> setAccessibleName(String title) { return this; }
  public IPopupChooserBuilder<T> setCancelOnOtherWindowOpen(boolean cancelOnWindow) { return this; }
}
