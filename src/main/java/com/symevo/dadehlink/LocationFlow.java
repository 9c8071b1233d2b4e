package com.symevo.dadehlink;

/**
 * Steps of a location request: permission, then location settings, then acquisition. Each call
 * returns what the bridge must do next; a result that arrives when its step is not awaited does
 * nothing.
 */
final class LocationFlow {
  enum State { IDLE, AWAITING_PERMISSION, AWAITING_SETTINGS, ACQUIRING }

  enum Action { NONE, START, REQUEST_PERMISSION, OPEN_SETTINGS, DENIED, DISABLED, CANCELLED }

  private State state = State.IDLE;

  State state() { return state; }

  /**
   * A new request replaces any pending step; it sets the state without checking what was awaited
   * before.
   */
  Action request(boolean hasPermission, boolean gpsEnabled) {
    if (!hasPermission) {
      state = State.AWAITING_PERMISSION;
      return Action.REQUEST_PERMISSION;
    }
    return settingsOrStart(gpsEnabled);
  }

  Action permissionResult(boolean hasPermission, boolean gpsEnabled) {
    if (state != State.AWAITING_PERMISSION) return Action.NONE;
    if (!hasPermission) {
      state = State.IDLE;
      return Action.DENIED;
    }
    return settingsOrStart(gpsEnabled);
  }

  Action settingsResult(boolean gpsEnabled) {
    if (state != State.AWAITING_SETTINGS) return Action.NONE;
    if (!gpsEnabled) {
      state = State.IDLE;
      return Action.DISABLED;
    }
    // gpsEnabled is true here, so this always yields START and ACQUIRING.
    return settingsOrStart(gpsEnabled);
  }

  /**
   * Unlike pause, this reports nothing back, so the caller must tell the page itself if it needs
   * to know.
   */
  void cancel() { state = State.IDLE; }

  /**
   * Only a running acquisition is cancelled; a pending permission or settings step stays, because
   * the permission dialog and the settings screen themselves pause the activity.
   */
  Action pause() {
    if (state != State.ACQUIRING) return Action.NONE;
    state = State.IDLE;
    return Action.CANCELLED;
  }

  /**
   * State and action come from the same flag, so they cannot disagree.
   */
  private Action settingsOrStart(boolean gpsEnabled) {
    state = gpsEnabled ? State.ACQUIRING : State.AWAITING_SETTINGS;
    return gpsEnabled ? Action.START : Action.OPEN_SETTINGS;
  }
}
