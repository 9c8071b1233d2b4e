/*
 * Unit tests for LocationFlow that drive it with plain booleans and check both the returned action
 * and the state after each call.
 */
package com.symevo.dadehlink;

import static org.junit.Assert.assertEquals;

import com.symevo.dadehlink.LocationFlow.Action;
import com.symevo.dadehlink.LocationFlow.State;
import org.junit.Test;

public class LocationFlowTest {
  @Test public void requestAsksForWhatIsMissingBeforeStarting() {
    LocationFlow flow = new LocationFlow();
    assertEquals(Action.REQUEST_PERMISSION, flow.request(false, true));
    assertEquals(State.AWAITING_PERMISSION, flow.state());
    // request is honoured from any state: the flow is still awaiting permission here, yet a new
    // request with permission held moves straight on to the settings step.
    assertEquals(Action.OPEN_SETTINGS, flow.request(true, false));
    assertEquals(State.AWAITING_SETTINGS, flow.state());
    assertEquals(Action.START, flow.request(true, true));
    assertEquals(State.ACQUIRING, flow.state());
  }

  @Test public void resultsGoOnOnlyWhenGrantedAndEnabled() {
    LocationFlow flow = new LocationFlow();
    // Without permission the GPS flag is not looked at, so this only puts the flow into
    // AWAITING_PERMISSION.
    flow.request(false, false);
    assertEquals(Action.DENIED, flow.permissionResult(false, true));
    assertEquals(State.IDLE, flow.state());
    flow.request(false, false);
    assertEquals(Action.OPEN_SETTINGS, flow.permissionResult(true, false));
    assertEquals(Action.START, flow.settingsResult(true));
    assertEquals(State.ACQUIRING, flow.state());
    flow.request(true, false);
    assertEquals(Action.DISABLED, flow.settingsResult(false));
    assertEquals(State.IDLE, flow.state());
  }

  @Test public void resultsThatAreNotAwaitedDoNothing() {
    LocationFlow flow = new LocationFlow();
    assertEquals(Action.NONE, flow.permissionResult(true, true));
    assertEquals(Action.NONE, flow.settingsResult(true));
    flow.request(false, true);
    // A settings result while permission is pending is ignored and leaves the state as it was.
    assertEquals(Action.NONE, flow.settingsResult(true));
    assertEquals(State.AWAITING_PERMISSION, flow.state());
    flow.cancel();
    // After cancel the flow is idle, so a late permission grant no longer starts anything.
    assertEquals(Action.NONE, flow.permissionResult(true, true));
    assertEquals(State.IDLE, flow.state());
  }

  @Test public void pauseCancelsOnlyARunningAcquisition() {
    LocationFlow flow = new LocationFlow();
    flow.request(false, true);
    assertEquals(Action.NONE, flow.pause());
    assertEquals(State.AWAITING_PERMISSION, flow.state());
    // Each request replaces the pending step, which lets one flow be walked through all three
    // states.
    flow.request(true, false);
    assertEquals(Action.NONE, flow.pause());
    assertEquals(State.AWAITING_SETTINGS, flow.state());
    flow.request(true, true);
    assertEquals(Action.CANCELLED, flow.pause());
    assertEquals(State.IDLE, flow.state());
  }
}
