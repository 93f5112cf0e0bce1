// Stand-in for the IDE's popup (the host is not available here): a window holding the popup's content, shown
// at a point; cancelling tells the listeners and disposes it.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.StackingPopupDispatcher;
import com.intellij.ui.CaptionPanel;
import com.intellij.ui.ComponentUtil;
import com.intellij.ui.TitlePanel;
import com.intellij.ui.awt.RelativePoint;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import org.jetbrains.annotations.NotNull;

public class AbstractPopup implements JBPopup {
  private final List<JBPopupListener> listeners = new CopyOnWriteArrayList<>();
  private final JPanel content = new JPanel(new BorderLayout());
  private final JLabel ad = new JLabel();
  private CaptionPanel caption = new CaptionPanel();
  private Project project;
  private JWindow window;
  private Runnable finalRunnable;
  private Dimension size;
  private boolean ok;
  private boolean canceled;
  private boolean disposed;

  public AbstractPopup() {
  }

  public AbstractPopup(JComponent component, String title, Project project) {
    content.add(component, BorderLayout.CENTER);
    content.add(ad, BorderLayout.SOUTH);
    if (title != null) setCaption(title);
    this.project = project;
  }

  public JComponent getContent() {
    return content;
  }

  public JComponent getComponent() {
    return content;
  }

  public Project getProject() {
    return project;
  }

  @Override
  public void addListener(JBPopupListener listener) {
    listeners.add(listener);
  }

  public void removeListener(JBPopupListener listener) {
    listeners.remove(listener);
  }

  public void setAdText(String text, int alignment) {
    ad.setText(text);
    ad.setHorizontalAlignment(alignment);
  }

  public CaptionPanel getTitle() {
    return caption;
  }

  public void setCaption(String title) {
    TitlePanel panel = new TitlePanel(null, null);
    panel.setText(title);
    caption = panel;
  }

  /**
   * Always false here, while the IDE's popup answers the modal context it was built with.
   */
  public boolean isModalContext() {
    return false;
  }

  public void setFinalRunnable(Runnable finalRunnable) {
    this.finalRunnable = finalRunnable;
  }

  public void setRequestFocus(boolean requestFocus) {
    content.setFocusable(requestFocus);
  }

  public void setMinimumSize(Dimension size) {
    content.setMinimumSize(size);
  }

  public void setOk(boolean ok) {
    this.ok = ok;
  }

  @Override
  public boolean isVisible() {
    return window != null && window.isVisible();
  }

  /**
   * Always false here; the IDE's popup counts as persistent when neither a click outside nor a
   * window change closes it.
   */
  public boolean isPersistent() {
    return false;
  }

  public boolean isFocused() {
    return window != null && window.isFocused();
  }

  public boolean isNativePopup() {
    return false;
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }

  public boolean canShow() {
    return !disposed && window == null;
  }

  @Override
  public void showInCenterOf(Component component) {
    Point center = new Point(component.getWidth() / 2, component.getHeight() / 2);
    Dimension size = content.getPreferredSize();
    center.translate(-size.width / 2, -size.height / 2);
    show(new RelativePoint(component, center));
  }

  @Override
  public void showUnderneathOf(Component component) {
    showUnderneathOf(component, true);
  }

  public void showUnderneathOf(Component component, boolean useAlignment) {
    show(new RelativePoint(component, new Point(0, component.getHeight())));
  }

  public void show(RelativePoint point) {
    Point screen = point.getScreenPoint();
    show(point.getComponent(), screen.x, screen.y, false);
  }

  public void showInBestPositionFor(DataContext dataContext) {
    show(JBPopupFactory.getInstance().guessBestPopupLocation(dataContext));
  }

  /**
   * Opens at the content component's top-left corner, not near the caret as the IDE's popup does.
   */
  public void showInBestPositionFor(Editor editor) {
    show(new RelativePoint(editor.getContentComponent(), new Point()));
  }

  public void showInScreenCoordinates(Component owner, Point point) {
    show(owner, point.x, point.y, false);
  }

  public void showInFocusCenter() {
    showInCenterOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
  }

  @Override
  public void show(@NotNull Component owner) {
    show(new RelativePoint(owner, new Point()));
  }

  public void showCenteredInCurrentWindow(Project project) {
    showInCenterOf(getCurrentWindow(project));
  }

  protected Window getCurrentWindow(Project project) {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }

  /** Called just before the popup's window appears. */
  protected void beforeShow() {
  }

  public void show(Component owner, int x, int y, boolean considerForcedXY) {
    if (!canShow()) return;
    beforeShow();
    for (JBPopupListener listener : listeners) listener.beforeShown(new LightweightWindowEvent(this));
    window = new JWindow(ComponentUtil.getWindow(owner));
    window.getContentPane().add(caption, BorderLayout.NORTH);
    window.getContentPane().add(content, BorderLayout.CENTER);
    window.pack();
    if (size != null) window.setSize(size);
    window.setLocation(x, y);
    window.setVisible(true);
    StackingPopupDispatcher.getInstance().onPopupShown(this);
  }

  public void setSize(Dimension size) {
    this.size = size;
    if (window != null) window.setSize(size);
  }

  public Dimension getSize() {
    return window != null ? window.getSize() : size;
  }

  /**
   * Repacks both sides whatever the flags say, while the IDE packs only the width or height asked
   * for.
   */
  public void pack(boolean width, boolean height) {
    if (window != null) window.pack();
  }

  public Point getBestPositionFor(DataContext dataContext) {
    return JBPopupFactory.getInstance().guessBestPopupLocation(dataContext).getScreenPoint();
  }

  /** Moves the window back inside its screen. */
  public void moveToFitScreen() {
    if (window == null) return;
    java.awt.Rectangle screen = window.getGraphicsConfiguration().getBounds();
    int x = Math.max(screen.x, Math.min(window.getX(), screen.x + screen.width - window.getWidth()));
    int y = Math.max(screen.y, Math.min(window.getY(), screen.y + screen.height - window.getHeight()));
    window.setLocation(x, y);
  }

  /** This popup shows no hints. */
  public void setShowHints(boolean show) {
  }

  @Override
  public void cancel() {
    cancel(null);
  }

  public void cancel(InputEvent e) {
    if (canceled || disposed) return;
    canceled = true;
    for (JBPopupListener listener : listeners) listener.onClosed(new LightweightWindowEvent(this, ok));
    StackingPopupDispatcher.getInstance().onPopupHidden(this);
    dispose();
  }

  @Override
  public void dispose() {
    if (disposed) return;
    disposed = true;
    if (window != null) window.dispose();
    if (finalRunnable != null) finalRunnable.run();
  }
}
