/*
 * Robolectric tests that launch MainActivity through its lifecycle, take the bridge from the
 * WebView's registered JavaScript interfaces and call it as the page would. Permissions, location,
 * sensors, dialogs and time are driven through shadows, and each result is read back from the last
 * script the bridge evaluated in the WebView.
 */
package com.symevo.dadehlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.SensorEventBuilder;

/** Starts the app as Android does and drives the bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView view;
  private ShadowWebView web;
  private AlignmentBridge bridge;
  private LocationManager locations;
  private SensorManager sensors;

  @Before public void start() {
    // setup() runs create, start and resume, so the WebView is built and the bridge registered
    // before any test.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The activity sets the WebView as its content view, so it is the only child of the content
    // frame.
    view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = shadowOf(view);
    bridge = (AlignmentBridge) web.getJavascriptInterface("AlignmentBridge");
    locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    // Runs work due on the main looper within the first second, so startup has settled before the
    // test begins.
    advance(1000);
  }

  private void advance(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private JSONObject sent(String callback) throws Exception {
    String script = web.getLastEvaluatedJavascript();
    // The reply has the form window.receiveLocation && window.receiveLocation({...}); the prefix
    // and the final closing parenthesis are cut off and the rest is parsed as one JSON object.
    String prefix = "window." + callback + " && window." + callback + "(";
    assertTrue(script, script.startsWith(prefix));
    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
  }

  private void grant() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  private void fix(double accuracy) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(35.7);
    location.setLongitude(51.4);
    location.setAccuracy((float) accuracy);
    // Wall-clock time and elapsed realtime are both set to now, so the fix reads as fresh and
    // complete.
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locations).simulateLocation(location);
    // Location listeners are called on the main looper, so it is idled for the fix to reach the
    // bridge.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Sensor sensor(int type) {
    Sensor sensor = ShadowSensor.newInstance(type);
    shadowOf(sensors).addSensor(sensor);
    return sensor;
  }

  private void send(Sensor sensor, int accuracy, float... values) {
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensor).setAccuracy(accuracy).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
  }

  @Test public void startLoadsThePageFromAssetsWithTheBridge() throws Exception {
    Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    assertTrue(view.getSettings().getJavaScriptEnabled());
    try (InputStream page = activity.getAssets().open("index.html")) {
      assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("AlignmentBridge.requestLocation()"));
    }
    assertTrue(bridge != null);
  }

  @Test public void locationAsksForPermissionThenDeliversAFix() throws Exception {
    bridge.requestLocation();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(42, asked.requestCode);
    grant();
    // Both entries are 0, which is PERMISSION_GRANTED; grant() ran first, so a permission check
    // made during the callback finds the permission held.
    activity.onRequestPermissionsResult(42, asked.requestedPermissions, new int[]{0, 0});
    fix(12);
    JSONObject value = sent("receiveLocation");
    assertEquals(35.7, value.getDouble("lat"), 1e-9);
    assertEquals(51.4, value.getDouble("lon"), 1e-9);
    assertFalse(value.getBoolean("approximate"));
  }

  @Test public void locationOffOpensSettingsAndStartsOnReturn() throws Exception {
    grant();
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    bridge.requestLocation();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Drains the main looper so anything the click handler posted has run before the started
    // activity is checked.
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // GPS is re-enabled before the result arrives; receiveResult delivers it with the request code
    // the activity used to open settings.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    fix(5);
    assertEquals(35.7, sent("receiveLocation").getDouble("lat"), 1e-9);
  }

  @Test public void headingIsTrueNorthWithAReference() throws Exception {
    Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
    Sensor magnetic = sensor(Sensor.TYPE_MAGNETIC_FIELD);
    Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
    bridge.startSensors();
    bridge.setReference(35.7, 51.4);
    // The expected heading adds this declination, at the reference point and the current time, to
    // the magnetic heading.
    GeomagneticField field = new GeomagneticField(35.7f, 51.4f, 0f, System.currentTimeMillis());
    // Gravity along the device z axis only: the device lies flat.
    send(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 0, 9.81f);
    // getFieldStrength is in nanotesla while the sensor reports microtesla, hence the division;
    // the vector points along the device y axis.
    send(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, field.getFieldStrength() / 1000f, 0);
    // A device turned 90 degrees about its vertical axis.
    send(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 0, (float) Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4));
    // The rotation vector (0, 0, sin 45°, cos 45°) is that 90° turn; the expected value is (270 +
    // declination) mod 360, so a declination of 4.5 gives 274.5.
    JSONObject value = sent("receiveHeading");
    assertEquals((270 + field.getDeclination()) % 360, value.getDouble("degrees"), 0.01);
    assertTrue(value.getBoolean("reliable"));
  }

  @Test public void magneticReportsStrengthOrThatThereIsNoMagnetometer() throws Exception {
    bridge.startSensors();
    // With no magnetometer registered, starting the sensors reports available false straight away.
    assertFalse(sent("receiveMagnetic").getBoolean("available"));
    Sensor magnetic = sensor(Sensor.TYPE_MAGNETIC_FIELD);
    bridge.startSensors();
    send(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 30, -40);
    JSONObject value = sent("receiveMagnetic");
    // Strength is the vector's length: sqrt(0² + 30² + (-40)²) = sqrt(2500) = 50.
    assertEquals(50, value.getDouble("strength"), 1e-6);
    assertTrue(value.getBoolean("fieldGood"));
  }

  @Test public void pauseCancelsAnAcquisition() throws Exception {
    grant();
    bridge.requestLocation();
    // Pausing the activity reaches the bridge through onPause while acquisition runs, and an error
    // is expected at once.
    controller.pause();
    String error = sent("receiveLocation").getString("error");
    fix(5);
    // A fix after the pause sends no new message: the last script is still the same error.
    assertEquals(error, sent("receiveLocation").getString("error"));
  }

  @Test public void refusalAndTimeoutAreReportedAsErrors() throws Exception {
    bridge.requestLocation();
    // Empty arrays with no granted permission make this a refusal, which must come back as an
    // error.
    activity.onRequestPermissionsResult(42, new String[0], new int[0]);
    assertTrue(sent("receiveLocation").has("error"));

    grant();
    bridge.requestLocation();
    // Timeline: 20 s with no fix, then an 80 m fix, then 5 s more; the test expects that fix to be
    // delivered marked approximate, with its accuracy.
    advance(20_000);
    fix(80);
    advance(5_000);
    JSONObject value = sent("receiveLocation");
    assertTrue(value.getBoolean("approximate"));
    assertEquals(80, value.getDouble("accuracy"), 1e-6);

    bridge.requestLocation();
    advance(25_000);
    // 25 s with no fix at all must end in an error.
    assertTrue(sent("receiveLocation").has("error"));
  }
}
