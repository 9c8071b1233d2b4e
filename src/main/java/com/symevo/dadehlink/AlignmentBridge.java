/*
 * Bridges Android sensors and location services to a WebView page by calling optional JavaScript
 * callbacks with JSON payloads. The page calls the @JavascriptInterface methods, which hop to the
 * UI thread so that bridge state is touched on one thread alongside the main-looper sensor and
 * location callbacks. Sensor events become throttled magnetometer readings and a
 * declination-corrected heading with a reliability flag. Location requests pass through
 * LocationFlow, whose returned Action drives permission prompts, a settings dialog or listening.
 * Each acquisition ends in one delivery, error or cancel through a shared stop path.
 */
package com.symevo.dadehlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Surface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/** Native sensor source for location and device-heading alignment. */
public final class AlignmentBridge implements SensorEventListener, LocationListener {
  private final Activity activity;
  private final WebView web;
  private final SensorManager sensors;
  private final LocationManager locations;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Scratch buffers reused on every heading computation, so events allocate no new matrices.
   */
  private final float[] matrix = new float[9];
  private final float[] remapped = new float[9];
  private final float[] orientation = new float[3];
  private final LocationFlow flow = new LocationFlow();
  private Sensor rotation;
  /**
   * Latest accelerometer and magnetometer samples, cloned because the event's value array is not
   * kept; null until the first event after startSensors.
   */
  private float[] gravity;
  private float[] magnetic;
  private int magAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
  private long magTime = 0;
  private long gravityTime = 0;
  private long lastEmit = 0;
  private Location bestFix;
  /**
   * Elapsed-realtime stamp of the current request; fixes taken before it are rejected as cached.
   */
  private long requestStartNanos = 0;
  private long lastMagEmit = 0;
  private boolean active = false;
  private boolean hasReference = false;
  private double refLat;
  private double refLon;

  AlignmentBridge(Activity activity, WebView web) {
    this.activity = activity;
    this.web = web;
    this.sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    this.locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * Expected local field comes from the world magnetic model in nanotesla, divided by 1000 to
   * match the magnetometer's microtesla, or 50 when no reference is set. Tolerance is the larger
   * of 10 and 25 percent: expected 48 allows a difference under 12, and expected 30 allows under
   * 10.
   */
  private boolean fieldGood(double strength) {
    float expected = hasReference
        ? new GeomagneticField((float) refLat, (float) refLon, 0f, System.currentTimeMillis()).getFieldStrength() / 1000f
        : 50f;
    return magAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
        && Math.abs(strength - expected) < Math.max(10, expected * 0.25);
  }

  private void emit(String callback, JSONObject value) {
    // The guard makes the call a no-op when the page has not defined the callback.
    String script = "window." + callback + " && window." + callback + '(' + value.toString() + ')';
    // evaluateJavascript is posted to the UI thread because WebView calls must run there.
    activity.runOnUiThread(() -> web.evaluateJavascript(script, null));
  }

  private void status(String text) {
    try { JSONObject value = new JSONObject(); value.put("status", text); emit("receiveLocation", value); } catch (Exception ignored) {}
  }

  private void error(String text) {
    try { JSONObject value = new JSONObject(); value.put("error", text); emit("receiveLocation", value); } catch (Exception ignored) {}
  }

  @JavascriptInterface
  public void setReference(final double lat, final double lon) {
    // NaN compares false with every numeric predicate, so it must be rejected explicitly.
    if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 85 || Math.abs(lon) > 180) return;
    // Reference coordinates feed declination and expected field strength in later heading events.
    activity.runOnUiThread(() -> { refLat = lat; refLon = lon; hasReference = true; });
  }

  @JavascriptInterface
  public void startSensors() {
    activity.runOnUiThread(() -> {
      // Unregistering first keeps repeated starts from stacking duplicate registrations.
      sensors.unregisterListener(this);
      active = true;
      lastEmit = 0;
      lastMagEmit = 0;
      magTime = 0;
      gravityTime = 0;
      gravity = null;
      magnetic = null;
      magAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
      // When a rotation-vector sensor exists, only its events produce headings; otherwise the
      // heading falls back to accelerometer plus magnetometer.
      rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
      for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
        Sensor sensor = sensors.getDefaultSensor(type);
        if (sensor != null) sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
      }
      if (rotation != null) sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
      // Tells the page when no magnetometer exists, since no receiveMagnetic events will arrive.
      if (sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
        try {
          JSONObject marker = new JSONObject();
          marker.put("available", false);
          emit("receiveMagnetic", marker);
        } catch (Exception ignored) {}
      }
    });
  }

  @JavascriptInterface
  public void stopSensors() {
    activity.runOnUiThread(() -> {
      active = false;
      sensors.unregisterListener(this);
    });
  }

  @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
    if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) magAccuracy = accuracy;
  }
  @Override public void onSensorChanged(SensorEvent event) {
    // Drops events that are still queued after stopSensors.
    if (!active) return;
    long now = SystemClock.elapsedRealtime();
    int sensorType = event.sensor.getType();
    if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
      magnetic = event.values.clone();
      magTime = now;
      magAccuracy = event.accuracy;
      // Magnetometer payloads are throttled to one per 200 ms.
      if (now - lastMagEmit >= 200) {
        lastMagEmit = now;
        double strength = Math.sqrt((double) magnetic[0] * magnetic[0] + (double) magnetic[1] * magnetic[1]
            + (double) magnetic[2] * magnetic[2]);
        try {
          JSONObject value = new JSONObject();
          value.put("strength", strength);
          value.put("accuracy", magAccuracy);
          value.put("available", true);
          value.put("fieldGood", fieldGood(strength));
          emit("receiveMagnetic", value);
        } catch (Exception ignored) {}
      }
    }
    if (sensorType == Sensor.TYPE_ACCELEROMETER) {
      gravity = event.values.clone();
      gravityTime = now;
    }
    // Headings are throttled to one per 100 ms; the stamp updates only once a matrix is obtained,
    // so a failed fallback computation does not delay the next attempt.
    if (now - lastEmit < 100) return;
    if (rotation != null) {
      if (sensorType != Sensor.TYPE_ROTATION_VECTOR) return;
      SensorManager.getRotationMatrixFromVector(matrix, event.values);
    } else if (gravity == null || magnetic == null || !SensorManager.getRotationMatrix(matrix, null, gravity, magnetic))
      return;
    lastEmit = now;
    // The heading must follow the display orientation.
    int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    int axisX = SensorManager.AXIS_X;
    int axisY = SensorManager.AXIS_Y;
    // Each case remaps device axes so the azimuth follows the top of the screen rather than the
    // natural device orientation.
    if (displayRotation == Surface.ROTATION_90) {
      axisX = SensorManager.AXIS_Y;
      axisY = SensorManager.AXIS_MINUS_X;
    } else if (displayRotation == Surface.ROTATION_180) {
      axisX = SensorManager.AXIS_MINUS_X;
      axisY = SensorManager.AXIS_MINUS_Y;
    } else if (displayRotation == Surface.ROTATION_270) {
      axisX = SensorManager.AXIS_MINUS_Y;
      axisY = SensorManager.AXIS_X;
    }
    SensorManager.remapCoordinateSystem(matrix, axisX, axisY, remapped);
    SensorManager.getOrientation(remapped, orientation);
    float declination = 0f;
    float expected = 50f;
    if (hasReference) {
      GeomagneticField field = new GeomagneticField((float) refLat, (float) refLon, 0f, System.currentTimeMillis());
      declination = field.getDeclination();
      expected = field.getFieldStrength() / 1000f;
    }
    // Azimuth from getOrientation lies in -180..180; adding declination turns magnetic north into
    // true north and the +360 keeps the modulo positive. Azimuth -90 with declination 5 gives (-90
    // + 5 + 360) % 360 = 275.
    double degrees = (Math.toDegrees(orientation[0]) + declination + 360) % 360;
    double strength = magnetic == null ? 0
        : Math.sqrt(magnetic[0] * magnetic[0] + magnetic[1] * magnetic[1] + magnetic[2] * magnetic[2]);
    // Reliable needs a reference, magnetometer and accelerometer samples under 1.5 s old, at least
    // medium accuracy, field strength near the expected value, and pitch and roll within 30
    // degrees so the device is roughly flat.
    boolean clean = hasReference && magnetic != null && (now - magTime) < 1500 && (now - gravityTime) < 1500
        && magAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
        && Math.abs(strength - expected) < Math.max(10, expected * 0.25)
        && Math.abs(Math.toDegrees(orientation[1])) < 30 && Math.abs(Math.toDegrees(orientation[2])) < 30;
    if (sensorType == Sensor.TYPE_ROTATION_VECTOR) {
      // A negative heading accuracy means it is not reported and is not held against the reading.
      clean = clean && event.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
          && (event.values.length < 5 || !(event.values[4] >= 0) || !(event.values[4] > 0.26));
    }
    try { JSONObject value = new JSONObject(); value.put("degrees", degrees); value.put("reliable", clean); emit("receiveHeading", value); } catch (Exception ignored) {}
  }

  private boolean hasPermission() {
    // Either coarse or fine permission counts as granted.
    return activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean gpsEnabled() {
    try {
      return locations.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception ignored) { return false; }
  }

  @JavascriptInterface
  public void requestLocation() {
    // The flow decides from current permission and provider state which action to take.
    activity.runOnUiThread(() -> handle(flow.request(hasPermission(), gpsEnabled())));
  }

  /**
   * Re-evaluates the flow after a permission or settings round trip so acquisition can resume.
   */
  void permissionResult() { handle(flow.permissionResult(hasPermission(), gpsEnabled())); }
  void settingsResult() { handle(flow.settingsResult(gpsEnabled())); }

  private void handle(LocationFlow.Action action) {
    switch (action) {
      case START: beginLocation(); break;
      case REQUEST_PERMISSION:
        status("برای دریافت موقعیت، دسترسی مکان را تأیید کنید.");
        // Both permissions are requested together; the user may grant only coarse.
        activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION}, 42);
        break;
      case OPEN_SETTINGS:
        status("مکان گوشی را روشن کنید و به برنامه برگردید.");
        new AlertDialog.Builder(activity)
            .setTitle("روشن\u200cکردن موقعیت گوشی")
            .setMessage("مکان گوشی خاموش است. تنظیمات را باز کنید و مکان را روشن کنید؛ پس از بازگشت، دریافت موقعیت خودکار شروع می\u200cشود.")
            .setPositiveButton("بازکردن تنظیمات", (dialog, which) -> {
              // If the settings screen cannot open, the flow is cancelled so a later request
              // starts fresh.
              try { activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 43); }
              catch (Exception error) {
                flow.cancel();
                error("تنظیمات باز نشد؛ مکان را روشن و دوباره تلاش کنید.");
              }
            })
            .setNegativeButton("انصراف", (dialog, which) -> {
              flow.cancel();
              error("موقعیت روشن نشد؛ برای تلاش مجدد، موقعیت من را بزنید.");
            })
            .setOnCancelListener(dialog -> {
              flow.cancel();
              error("دریافت موقعیت لغو شد؛ برای تلاش مجدد، موقعیت من را بزنید.");
            })
            .show();
        break;
      case DENIED: error("دسترسی موقعیت داده نشد؛ موقعیت من را برای تلاش مجدد بزنید."); break;
      case DISABLED: error("موقعیت هنوز خاموش است؛ دوباره تلاش کنید."); break;
      default: break;
    }
  }

  private void beginLocation() {
    // Clears any previous listener and pending timeout before a new acquisition.
    stopUpdates();
    bestFix = null;
    requestStartNanos = SystemClock.elapsedRealtimeNanos();
    try {
      boolean started = false;
      // GPS and network are both tried; success of either counts as started. Updates every 1000 ms
      // with no minimum distance.
      for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
        if (locations.isProviderEnabled(provider)) {
          try { locations.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper()); started = true; }
          catch (SecurityException ignored) {}
        }
      }
      if (!started) {
        flow.cancel();
        error("دریافت موقعیت ممکن نشد؛ دسترسی دقیق مکان را بررسی کنید.");
        return;
      }
      status("در حال دریافت موقعیت تازه…");
      // Gives the acquisition 25 seconds before the timeout decides.
      handler.postDelayed(timeout, 25000);
    } catch (Exception error) {
      flow.cancel();
      stopUpdates();
      error("موقعیت در دسترس نیست؛ دوباره تلاش کنید.");
    }
  }

  private final Runnable timeout = new Runnable() {
    @Override public void run() {
      // Does nothing if the acquisition already ended by delivery, cancel or pause.
      if (flow.state() != LocationFlow.State.ACQUIRING) return;
      // On timeout the best fix is still delivered, flagged approximate, if it is at most 10 s
      // old; otherwise the request fails.
      if (bestFix != null && (SystemClock.elapsedRealtimeNanos() - bestFix.getElapsedRealtimeNanos()) / 1_000_000L <= 10_000) {
        deliverLocation(bestFix, true);
      } else {
        flow.cancel();
        stopUpdates();
        error("موقعیت تازه دریافت نشد؛ موقعیت من را دوباره بزنید.");
      }
    }
  };

  private void stopUpdates() {
    // Also removes the pending timeout, so every path that stops updates stops the timer too.
    handler.removeCallbacks(timeout);
    try { locations.removeUpdates(this); } catch (Exception ignored) {}
  }

  @JavascriptInterface
  public void stopLocation() {
    activity.runOnUiThread(() -> { flow.cancel(); bestFix = null; stopUpdates(); });
  }

  @Override public void onLocationChanged(Location location) {
    if (flow.state() != LocationFlow.State.ACQUIRING) return;
    long ageMillis = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
    // Rejects fixes that are future-stamped, older than 10 s, from before this request, or without
    // a finite non-negative accuracy.
    if (ageMillis < 0 || ageMillis > 10_000 || location.getElapsedRealtimeNanos() < requestStartNanos
        || !location.hasAccuracy() || !Float.isFinite(location.getAccuracy()) || location.getAccuracy() < 0) return;
    // The best fix is replaced when none exists, when it has aged past 10 s, or when the new one
    // is at least as accurate; it is copied so it stays fixed after the callback.
    if (bestFix == null || (SystemClock.elapsedRealtimeNanos() - bestFix.getElapsedRealtimeNanos()) / 1_000_000L > 10_000
        || location.getAccuracy() <= bestFix.getAccuracy()) bestFix = new Location(location);
    // Fixes within 30 m end the request at once; coarser ones only report progress and wait for
    // improvement or the timeout.
    if (location.getAccuracy() <= 30) deliverLocation(location, false);
    else status("در حال بهبود دقت موقعیت… ±" + Math.round(location.getAccuracy()) + " متر");
  }

  private void deliverLocation(Location location, boolean approximate) {
    // Cancelling the flow first makes any listener callbacks still queued return early.
    flow.cancel();
    stopUpdates();
    try {
      JSONObject value = new JSONObject();
      value.put("lat", location.getLatitude());
      value.put("lon", location.getLongitude());
      value.put("accuracy", location.getAccuracy());
      value.put("approximate", approximate);
      emit("receiveLocation", value);
    } catch (Exception error) { error("موقعیت نامعتبر بود؛ دوباره تلاش کنید."); }
    // Cleared so a finished request leaves no fix for the next one.
    bestFix = null;
  }

  @Override public void onProviderDisabled(String provider) {
    // Only losing GPS aborts; a network provider turning off leaves the acquisition running.
    if (flow.state() == LocationFlow.State.ACQUIRING && LocationManager.GPS_PROVIDER.equals(provider)) {
      flow.cancel();
      stopUpdates();
      error("موقعیت خاموش شد؛ دوباره تلاش کنید.");
    }
  }
  @Override public void onProviderEnabled(String provider) {}
  @Override public void onStatusChanged(String provider, int status, android.os.Bundle extras) {}

  void pause() {
    stopSensors();
    stopUpdates();
    // The user is told to retry only when pausing the flow reports that an acquisition was
    // cancelled.
    if (flow.pause() == LocationFlow.Action.CANCELLED)
      error("دریافت موقعیت متوقف شد؛ موقعیت من را دوباره بزنید.");
  }
}
