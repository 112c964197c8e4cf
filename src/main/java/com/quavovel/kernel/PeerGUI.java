/*
 * Defines what a peer's graphical front end must offer: a user name, a status of processing,
 * sending, receiving or waiting, plain or timed messages, heartbeat and job update times,
 * earnings, window control and its preferences dialog.
 */
package com.quavovel.kernel;

import com.quavovel.common.state.EarningsInfo;

import org.apache.log4j.Logger;

public interface PeerGUI
{
  static Logger logger = Logger.getLogger(PeerGUI.class.getName());

  /**
   * Named boolean flags for minimizing or restoring a tab; they hold opposite values.
   */
  static final boolean TAB_MINIMIZE = false;

  static final boolean TAB_RESTORE = true;

  void setUserName(String userName);

  void setStatusProcessing();

  void setStatusSending();

  void setStatusReceiving();

  void setStatusWaiting();

  void setMessage(String message);

  void setMessageWithTimeout(String message);

  void setMessageWithTimeout(String message, int timeout);

  void setServerMessage();

  void createAboutWindow();

  void setNextHeartbeatUpdate(Object nextHeartbeatUpdate);

  void setNextJobUpdate(Object nextJobUpdate);

  void updateEarningsInfo(EarningsInfo earningsInfo);

  void toFront();

  void setVisible(boolean visible);

  void repaint();

  /**
   * Returns the preferences dialog
   */
  PreferencesDialogBase getPreferencesDialog();
}
