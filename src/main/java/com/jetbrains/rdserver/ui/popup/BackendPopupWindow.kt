package com.jetbrains.rdserver.ui.popup

import java.awt.Window

/** The backend's window for a focusable popup that the client shows: it holds the popup's focus on the backend. */
class BackendPopupWindow(owner: Window?) : Window(owner)
