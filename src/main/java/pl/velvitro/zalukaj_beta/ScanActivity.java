/*
 * Drives a camera scanning screen: a Mobile Vision TextRecognizer reads camera frames, each batch
 * of recognized words with their corner points is posted to the server's billprocesstext endpoint,
 * and the fields and product lines it returns fill two tables. onCreate registers the scan with
 * billstorage to get hash_id and a first upload URL, asks for camera and storage permissions, and
 * startRecognition wires the camera source, recognizer and preview surface together. Scanning runs
 * between the start and finish buttons, and should_send_next_one keeps at most one text request in
 * flight. The current_frame_id/text_frame_id pair lets a new frame be saved only after the
 * previous one was queued for upload or deleted. After finishing, a progress dialog waits for
 * onUploadFinished, and finish_scan tells the server the scan is done and returns hash_id to the
 * caller.
 */
package pl.velvitro.zalukaj_beta;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.velvitro.scan.camera.CameraPreview;
import pl.velvitro.scan.camera.CameraSource2;
import pl.velvitro.scan.camera.DrawingView;
import pl.velvitro.scan.camera.PreviewSurfaceView;
import pl.velvitro.scan.network.DataSender;
import pl.velvitro.scan.network.OkHttpS3Uploader;
import pl.velvitro.scan.network.S3Uploader;

public class ScanActivity extends AppCompatActivity implements Detector.Processor<TextBlock>, SurfaceHolder.Callback, CameraSource2.OcrPictureListener, S3Uploader.ResponseCallback, Camera.AutoFocusCallback, CameraPreview {
  private static String TAG = "ScanActivity";

  private TextRecognizer mTextRecognizer;

  /**
   * tl1 is refilled with one row per extracted field and tl2 with a header plus one row per
   * product, both rebuilt on every processText response.
   */
  private TableLayout tl1;
  private TableLayout tl2;

  private Button startButton;
  private Button finishButton;
  private Button cancelButton;
  private Button errButton;
  /**
   * Mirrors the error button's visibility so showErrButton and hideErrButton are only called when
   * the state actually changes.
   */
  private boolean errButtonShown;

  private LinearLayout error_layout;
  private Button sendErrButton;
  private CheckBox checkbox_error_response;
  private EditText error_text_edit;

  private ImageButton flashButton;
  private boolean flashOn;
  private TextView textinfo;
  private PreviewSurfaceView sf;
  private DrawingView df;
  private CameraSource2 cs;
  private CameraSource2.Builder csb;
  /**
   * Background color of the finish button, saved when scanning starts and restored once every
   * required field is filled; it stays 0 when the background is not a plain ColorDrawable.
   */
  private int prev_finish_color;

  ProgressDialog progress = null;
  /**
   * True from the start press until finish, cancel or a refused registration; receiveTextBlocks,
   * onOcrPictureReceived and processText do nothing while it is false.
   */
  private boolean running;
  /**
   * text_frame_id is the frame last handled by processText; onOcrPictureReceived saves a new frame
   * only while it equals current_frame_id, so both starting at -1 lets the first picture through.
   */
  private int text_frame_id = -1;
  private int current_frame_id = -1;
  /**
   * Set by registerScan from the upload URL; it names this scan in every later server call and is
   * returned to the caller as the result data.
   */
  private String hash_id = null;
  private String upload_url = null;
  /**
   * Starts true so the pre-issued URL is never used before registerScan succeeds; registerScan
   * clears it and the first stored frame consumes the URL.
   */
  private boolean upload_url_used = true;

  /**
   * True while no billprocesstext request is pending; processText clears it before sending and the
   * response handler sets it again even when parsing fails.
   */
  private boolean should_send_next_one = true;

  /**
   * Static, so it is shared by all instances; it is true between onStart and onStop, and callbacks
   * skip flash changes, dialogs and button actions while it is false.
   */
  static boolean active = false;

  /**
   * Seconds at the start press; 0 means scanning has not started, which keeps the error-button
   * timer in processText from running.
   */
  private long start_timestamp = 0L;

  /**
   * For each field key, counts how many responses returned each value, so the most frequent
   * reading can be compared with the newest one.
   */
  private Map<String, Map<String, Integer>> fields;
  /**
   * Created with this activity as its callback, so onUploadFinished is invoked on it once
   * finishing uploads is complete.
   */
  OkHttpS3Uploader image_uploader;

  /**
   * The time in whole seconds.
   */
  private long nowTimestamp() {
    // Integer division truncates, so 1999 ms gives 1.
    return System.currentTimeMillis() / 1000;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Set after super.onStart so UI callbacks arriving from now on may show dialogs and change
    // views.
    active = true;
  }

  @Override
  public void onStop() {
    super.onStop();
    active = false;
  }

  private void startRecognition() {
    Log.d(TAG, "Starting recognition.");

    Context context = getApplicationContext();
    mTextRecognizer = new TextRecognizer.Builder(context).build();
    // When the recognizer is not operational nothing else is built: cs stays null and no surface
    // callback is registered, so the camera never starts.
    if (!mTextRecognizer.isOperational()) {
      Log.e(TAG, "Detector dependencies are not yet available");
    } else {
      // Resets the timer so the error button cannot appear before the start button is pressed
      // again.
      start_timestamp = 0L;

      // Back camera, a requested 1280x1024 preview at 10 fps, continuous video focus, and this
      // activity as the listener that receives full pictures in onOcrPictureReceived.
      csb = new CameraSource2.Builder(getApplicationContext(), mTextRecognizer)
        .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
        .setRequestedPreviewSize(1280, 1024)
        .setRequestedFps(10.0f)
        .setOcrPictureListener(this)
        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
      cs = csb.build();

      // Surface callbacks start the camera in surfaceCreated; the recognizer's results arrive in
      // receiveDetections; the preview surface gets this activity as its CameraPreview for touch
      // focus and the drawing view for its overlay.
      sf.getHolder().addCallback(this);
      mTextRecognizer.setProcessor(this);
      sf.setListener(this);
      sf.setDrawingView(df);
    }
  }

  private void putFieldValue(String key, String val) {
    // Empty readings are never counted, so a missing field cannot become the majority value.
    if (val.length() == 0) {
      return;
    }
    // Example: putting "sum"="12.50" twice and "12.80" once leaves {"12.50":2, "12.80":1} under
    // "sum".
    if (!fields.containsKey(key)) {
      Map<String, Integer> count_map = new HashMap<>();
      count_map.put(val, 1);
      fields.put(key, count_map);
    } else {
      Map<String, Integer> count_map = fields.get(key);
      if (!count_map.containsKey(val)) {
        count_map.put(val, 1);
      } else {
        count_map.put(val, count_map.get(val) + 1);
      }
    }
  }

  /**
   * Returns the value with the highest count for the key, or an empty string when the key has no
   * counted values.
   */
  private String getFieldValue(String key) {
    if (!fields.containsKey(key)) {
      return "";
    }
    Map<String, Integer> count_map = fields.get(key);
    Integer count = 0;
    String value = "";
    Set<String> set_value = count_map.keySet();
    for (String val : set_value) {
      Integer c = count_map.get(val);
      // Using >= means that on a tie the value visited last in HashMap iteration order wins; with
      // counts {"a":2,"b":2} either may be returned.
      if (c >= count) {
        count = c;
        value = val;
      }
    }
    return value;
  }

  private void turnFlashOn() {
    // Skipped unless the activity is started; the torch mode is tried first, then auto and then
    // plain on, each only if the previous setFlashMode returned false.
    if (active) {
      try {
        boolean ok = cs.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        if (!ok) {
          ok = cs.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
        if (!ok) {
          ok = cs.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        }
        if (!ok) {
          System.err.println("Cannot change camera flash mode to ON!");
        }
      } catch(Exception e) {
        e.printStackTrace(System.err);
        System.err.println("Cannot change camera flash mode to ON - exception!");
      }
    }
  }

  private void turnFlashOff() {
    // Also called from finish_scan and onDestroy; it is a no-op once the activity is stopped.
    if (active) {
      try {
        boolean ok = cs.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        if (!ok) {
          System.err.println("Cannot change camera flash mode to OFF!");
        }
      } catch(Exception e) {
        e.printStackTrace(System.err);
        System.err.println("Cannot change camera flash mode to OFF - exception!");
      }
    }
  }

  /**
   * Request code 1 is the camera and 2 is storage. Each grant asks for the other permission if it
   * is still missing. Recognition starts and the start button is enabled once both are granted,
   * unless recognition is already running.
   */
  @SuppressLint("MissingPermission")
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String permissions[],
                                         @NonNull int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Camera granted but storage still missing: the start button stays disabled and the
          // storage request follows with code 2.
          if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            startButton.setEnabled(false);

            ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
          } else {
            startButton.setEnabled(true);
            startRecognition();
          }
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.CAMERA}, 1);
          } else if (mTextRecognizer == null) {
            startButton.setEnabled(true);
            startRecognition();
          }
        }
        break;
      }
    }
  }

  protected void finish_scan() {
    // Posts to billmarkfinish with hash_id; the response code and body are not inspected, so any
    // reply finishes the activity with RESULT_OK.
    turnFlashOff();
    User user = PrefUtils.getCurrentUser(this);
    DataSender ds2 = new DataSender(getString(R.string.panel_url) + "billmarkfinish/c/" + getString(R.string.a_parameter) + "/ucb/1/?token=" + user.apiToken + "&gid=" + getString(R.string.gamification_id) + "&uid=" + user.id + "&api_id=" + hash_id, new DataSender.ResultForUiListener() {
      @Override
      public void onDataResult(int responseCode, final JsonObject data) {
        Intent returnIntent = new Intent();
        // The caller receives hash_id as the intent's data URI.
        returnIntent.setData(Uri.parse(hash_id));
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
      }
    });
    ds2.execute();
  }

  @Override
  protected void onDestroy() {
    // Flash and dialog are released before the recognizer so no dialog window outlives the
    // activity.
    turnFlashOff();
    dismissProgressDialog();
    if (mTextRecognizer != null) {
      mTextRecognizer.release();
    }
    super.onDestroy();
  }

  protected void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "on create event called");
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_scan);

    tl1 = findViewById(R.id.tl1);
    tl2 = findViewById(R.id.tl2);

    error_layout = findViewById(R.id.errlay);

    startButton = findViewById(R.id.button_start);
    finishButton = findViewById(R.id.button_finish);
    cancelButton = findViewById(R.id.button_cancel);

    sendErrButton = findViewById(R.id.error_send_button);
    checkbox_error_response = findViewById(R.id.checkbox_error_response);
    error_text_edit = findViewById(R.id.error_text_edit);

    flashButton = findViewById(R.id.button_flash);
    // Flash starts off, matching flashOn's default false.
    flashButton.setImageDrawable(getDrawable(R.drawable.light_icon_off));

    errButton = findViewById(R.id.button_err);
    // Hidden until processText has seen missing fields for at least 6 seconds after the start
    // press.
    errButton.setVisibility(View.INVISIBLE);
    errButtonShown = false;
    textinfo = findViewById(R.id.textinfo);
    finishButton.setVisibility(View.INVISIBLE);

    sf = findViewById(R.id.surfaceView);
    df = findViewById(R.id.drawingView);

    // Start stays disabled until the permission check below can start recognition.
    startButton.setEnabled(false);

    // The uploader is initialized before any button handler can call its add or finish.
    image_uploader = new OkHttpS3Uploader(this);
    image_uploader.initialize();

    flashButton.setOnClickListener(new Button.OnClickListener() {

        @Override
        public void onClick(View view) {
          if (active) {
            // flashOn flips immediately on the click; the icon change and the camera call run on
            // the UI thread.
            if (!flashOn) {
              flashOn = true;
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  flashButton.setImageDrawable(getDrawable(R.drawable.light_icon_on));
                  turnFlashOn();
                }
              });
            } else {
              flashOn = false;
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  flashButton.setImageDrawable(getDrawable(R.drawable.light_icon_off));
                  turnFlashOff();
                }
              });
            }
          }
        }
    });

    errButton.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View view) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Opens the error report form in place of the button while the activity is started.
            if (active) {
              error_layout.setVisibility(View.VISIBLE);
              errButton.setVisibility(View.INVISIBLE);
            }
          }
        });
      }
    });

    sendErrButton.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Values are read before the button text changes so the request carries what the user
        // entered.
        final boolean need_response = checkbox_error_response.isChecked();
        final String error_text = error_text_edit.getText().toString();
        User user = PrefUtils.getCurrentUser(ScanActivity.this);
        sendErrButton.setText("Trwa wysyłanie...");
        // The send button stays disabled and grey until the response dialog's OK restores it.
        sendErrButton.setEnabled(false);
        sendErrButton.setTextColor(Color.GRAY);

        final DataSender ds = new DataSender(getString(R.string.panel_url) + "billerror/c/" + getString(R.string.a_parameter) + "/", new DataSender.ResultForUiListener() {
          @Override
          public void onDataResult(int responseCode, final JsonObject data) {
            System.err.println("Text process response: " + data.toString());
            // The report counts as failed when the reply has an "error" field, lacks "ok", or has
            // ok equal to 0; the dialog then shows the server's error or the general_error string.
            if (data.has("error") || !data.has("ok") || data.get("ok").getAsInt() == 0) {
              if (!active) {
                return;
              }
              final String error = data.has("error") ? data.get("error").getAsString() : getString(R.string.general_error);
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  AlertDialog.Builder alert_box = new AlertDialog.Builder(ScanActivity.this);
                  // Either dialog's OK hides the form and resets the button, text and checkbox, so
                  // the next report starts empty.
                  alert_box.setMessage(error).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      error_layout.setVisibility(View.INVISIBLE);
                      sendErrButton.setText("WYŚLIJ");
                      sendErrButton.setTextColor(Color.WHITE);
                      sendErrButton.setEnabled(true);
                      error_text_edit.setText("");
                      checkbox_error_response.setChecked(false);
                    }
                  });
                  AlertDialog alertDialog = alert_box.create();
                  alertDialog.show();
                }
              });
            } else {
              if (!active) {
                return;
              }
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  AlertDialog.Builder alert_box = new AlertDialog.Builder(ScanActivity.this);
                  alert_box.setMessage("Dziękujemy za przesłanie zgłoszenia.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      error_layout.setVisibility(View.INVISIBLE);
                      sendErrButton.setText("WYŚLIJ");
                      sendErrButton.setTextColor(Color.WHITE);
                      sendErrButton.setEnabled(true);
                      error_text_edit.setText("");
                      checkbox_error_response.setChecked(false);
                    }
                  });
                  AlertDialog alertDialog = alert_box.create();
                  alertDialog.show();
                }
              });
            }
          }
        });

        // The form fields go to billerror; email is sent as the literal "NULL" when the user has
        // none, and the device model, manufacturer and OS release are attached.
        Map<String, String> params = new HashMap<>();
        params.put("need_response", need_response ? "YES" : "NO");
        params.put("text", error_text);
        params.put("user_id", "" + user.id);
        params.put("api_token", user.apiToken);
        params.put("email", user.email == null ? "NULL" : user.email);
        params.put("api_id", hash_id);

        params.put("device_model", Build.MODEL);
        params.put("device_manufacturer", Build.MANUFACTURER);
        params.put("device_android_version", Build.VERSION.RELEASE);

        ds.setData(params, false);
        ds.execute();
      }
    });

    // Created before the start handler can clear it and before any text response can count into
    // it.
    fields = new HashMap<>();

    startButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!active) {
          return ;
        }
        // Each start press begins a fresh scan: counts are cleared, a new text request is allowed
        // and running turns on.
        textinfo.setText("");
        fields.clear();
        should_send_next_one = true;
        startButton.setVisibility(View.INVISIBLE);
        running = true;
        finishButton.setVisibility(View.VISIBLE);
        finishButton.setEnabled(false);
        finishButton.setText("Skanowanie...");
        finishButton.setTextColor(Color.rgb(100, 100, 100));
        // Saves the finish button's plain background color, or 0 when it has none, to restore once
        // all fields are filled.
        prev_finish_color = 0;
        Drawable background = finishButton.getBackground();
        if (background instanceof ColorDrawable) {
          prev_finish_color = ((ColorDrawable) background).getColor();
        }
        finishButton.setBackgroundColor(Color.parseColor("#AAAAAA"));
        // Starts the 6-second window after which processText may offer the error report.
        start_timestamp = nowTimestamp();
      }
    });

    startButton.setEnabled(false);


    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Cancel first closes an open error form; only a second cancel leaves the scan with
        // RESULT_CANCELED.
        if (error_layout.getVisibility() == View.VISIBLE) {
          sendErrButton.setText("WYŚLIJ");
          sendErrButton.setTextColor(Color.WHITE);
          sendErrButton.setEnabled(true);
          errButton.setVisibility(View.VISIBLE);
          error_layout.setVisibility(View.INVISIBLE);
        } else {
          setResult(Activity.RESULT_CANCELED, null);
          finish();
          // running is cleared and the uploader finished after finish(), so no late text result
          // starts new uploads; onUploadFinished then returns early because the activity is
          // finishing.
          running = false;
          image_uploader.finish();
        }
      }
    });

    finishButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Stops new text and picture processing; if a text request is still pending, its response
        // handler finishes the uploader and shows the dialog instead.
        running = false;
        if (should_send_next_one) {
          image_uploader.finish();
          show_preloader();
        }
      }
    });

    // Registration runs regardless of permissions, so hash_id and the first upload URL can arrive
    // while the user answers permission prompts.
    registerScan();

    running = false;

    // With the camera granted, recognition starts at once and storage is requested afterwards;
    // otherwise the camera request with code 1 continues in onRequestPermissionsResult.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      startButton.setEnabled(false);

      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
    } else {
      startButton.setEnabled(true);
      startRecognition();
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
      }
    }

    Log.d(TAG, "on create event ended");
  }

  /** Create a File for saving an image */
  private static File getOutputMediaFile(){
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_PICTURES), "OCR");

    // Create the storage directory if it does not exist
    if (! mediaStorageDir.exists()){
      // Returns null when the directory cannot be created.
      if (! mediaStorageDir.mkdirs()){
        return null;
      }
    }

    // Create a media file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    File mediaFile;
    String mImageName=null;
    mImageName = "IMG_"+ timeStamp +".jpg";
    mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
    return mediaFile;
  }

  private void hideErrButton() {
    // The flag changes at once; only the visibility change is posted to the UI thread.
    errButtonShown = false;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        errButton.setVisibility(View.INVISIBLE);
      }
    });
  }

  private void showErrButton() {
    errButtonShown = true;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        errButton.setVisibility(View.VISIBLE);
      }
    });
  }

  protected void processText(JsonArray text) {
    User user = PrefUtils.getCurrentUser(this);

    Map<String, String> params = new HashMap<>();
    // The recognized words are sent as one JSON string together with hash_id.
    params.put("text", text.toString());
    params.put("id", hash_id);

    // Returns while a previous request is pending or scanning has stopped, so responses never
    // overlap and at most one frame is being decided at a time.
    if (!should_send_next_one || !running) {
      return ;
    }

    should_send_next_one = false;

    final DataSender ds2 = new DataSender(getString(R.string.panel_url) + "billprocesstext/c/" + getString(R.string.a_parameter) + "/?token=" + user.apiToken + "&gid=" + getString(R.string.gamification_id) + "&uid=" + user.id + "&api_id=" + hash_id, new DataSender.ResultForUiListener() {
      @Override
      public void onDataResult(int responseCode, final JsonObject _data) {
        System.err.println("Text process response: " + _data.toString());
        try {
          // The server's "result" field is itself a JSON string, so it is parsed a second time; a
          // missing level falls back to an empty object.
          JsonObject data = _data.has("response") ? _data.get("response").getAsJsonObject() : new JsonObject();
          data = data.has("result") ? new JsonParser().parse(data.get("result").getAsString()).getAsJsonObject() : new JsonObject();
          JsonArray products = data.has("products") ? data.get("products").getAsJsonArray() : null; // products
          JsonObject found_data = data.has("data") ? data.get("data").getAsJsonObject() : null; // may contain NIP etc
          String res_text = data.has("text") ? data.get("text").getAsString() : null;
          // A missing "code" throws here, and like any other parse failure it is caught below,
          // leaving the tables unchanged.
          String error_code = data.get("code").getAsString();
          // keys and names are parallel arrays: position i pairs the response key with the label
          // shown in the table.
          String[] keys = new String[5];
          String[] names = new String[5];

          keys[0] = "nip";
          names[0] = "NIP";
          keys[1] = "date";
          names[1] = "DATA";
          keys[2] = "num";
          names[2] = "NUMER";
          keys[3] = "sum";
          names[3] = "SUMA";
          keys[4] = "cash";
          names[4] = "NR KASY";
          System.err.println("Text process result: " + data.toString());
          // Majority values are read before this response is counted, so the comparison below is
          // against earlier responses only.
          Map<String, String> your_data = new HashMap<>();
          for (String key : keys) {
            your_data.put(key, getFieldValue(key));
          }

          boolean should_store = false;

          // Example: counts for "sum" are {"12.50":2}; a response with "12.80" differs, so the
          // current frame is stored, and then "12.80" is counted with 1.
          for (String key : keys) {
            String your_value = your_data.get(key);
            String raw_value = found_data.has(key) ? found_data.get(key).getAsString() : "";
            if (!raw_value.equals(your_value)) {
              should_store = true;
            }
            putFieldValue(key, raw_value);
          }
          // A changed reading means the current frame may show something new, so it is kept and
          // uploaded; text_frame_id catching up allows the next frame to be saved.
          if (should_store) {
            text_frame_id = current_frame_id;
            int frame_pointer = text_frame_id;
            final File imageFile = getFile(frame_pointer);
            final User user = PrefUtils.getCurrentUser(ScanActivity.this);
            // The first stored frame uses the URL issued at registration; later frames request a
            // fresh URL from billstorage tagged with the frame number.
            if (!upload_url_used && upload_url != null) {
              image_uploader.add(imageFile, upload_url);
              upload_url_used = true;
              Map<String, String> parmas = new HashMap<>();
              parmas.put("url", upload_url);
              DataSender ds3 = new DataSender(getString(R.string.panel_url) + "billimagenotify/c/" + getString(R.string.a_parameter) + "/?token=" + user.apiToken + "&uid=" + user.id + "&api_id=" + hash_id, new DataSender.ResultForUiListener() {
                @Override
                public void onDataResult(int responseCode, final JsonObject data) {
                  System.err.println("Register image result: " + data.toString());
                }
              }, parmas);
              ds3.execute();
            } else {
              DataSender ds3 = new DataSender(getString(R.string.panel_url) + "billstorage/c/" + getString(R.string.a_parameter) + "/?token=" + user.apiToken + "&gid=" + getString(R.string.gamification_id) + "&uid=" + user.id + "&api_id=" + hash_id + "&frame=" + frame_pointer, new DataSender.ResultForUiListener() {
                @Override
                public void onDataResult(int responseCode, final JsonObject _data) {
                  // Without a "url" in the reply the saved frame is neither uploaded nor reported.
                  if (!_data.has("url")) {
                    return;
                  }
                  String url = _data.get("url").getAsString();

                  image_uploader.add(imageFile, url);

                  Map<String, String> parmas = new HashMap<>();
                  parmas.put("url", url);
                  // After queueing the upload, billimagenotify is told which URL the image goes
                  // to.
                  DataSender ds4 = new DataSender(getString(R.string.panel_url) + "billimagenotify/c/" + getString(R.string.a_parameter) + "/?token=" + user.apiToken + "&uid=" + user.id + "&api_id=" + hash_id, new DataSender.ResultForUiListener() {
                    @Override
                    public void onDataResult(int responseCode, final JsonObject data) {
                      System.err.println("Register image result: " + data.toString());
                    }
                  }, parmas);
                  ds4.execute();
                }
              });
              ds3.execute();
            }
          } else {
            // Nothing changed, so the file saved under current_frame_id is deleted. Moving
            // text_frame_id to current_frame_id lets onOcrPictureReceived save the next picture.
            removeImage(current_frame_id);
            text_frame_id = current_frame_id;
          }
          tl1.removeAllViewsInLayout();
          tl2.removeAllViewsInLayout();

          // Every field except "cash" must be non-empty for the scan to be complete; an empty
          // "cash" still shows the placeholder but in white.
          boolean all_filled = true;
          for (int i = 0; i < keys.length; ++i) {
            TableRow row1 = new TableRow(ScanActivity.this);
            TableLayout.LayoutParams trl1 = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            row1.setLayoutParams(trl1);

            String key = keys[i];
            String name = names[i];

            // The table shows this response's values, not the majority counts.
            String field_value = found_data.has(key) ? found_data.get(key).getAsString() : "";
            boolean filled = true;
            if (field_value.length() == 0) {
              field_value = "BRAK";
              if (!key.equals("cash")) {
                filled = false;
                all_filled = false;
              }
            }

            TextView mb_field = new TextView(ScanActivity.this);
            mb_field.setText(name + ": ");
            mb_field.setTextColor(filled ? Color.WHITE : Color.RED);
            mb_field.setTextSize(14);
            mb_field.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            row1.addView(mb_field);

            TextView mb_value = new TextView(ScanActivity.this);
            mb_value.setText(field_value);
            mb_value.setTextColor(filled ? Color.WHITE : Color.RED);
            mb_value.setTextSize(14);
            mb_value.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            row1.addView(mb_value);

            tl1.addView(row1);
          }
          if (all_filled) {
            finishButton.setEnabled(true);
            finishButton.setText("Dalej");
            finishButton.setTextColor(Color.WHITE);
            // Restores the color saved at start; 0 when the button had no plain background color.
            finishButton.setBackgroundColor(prev_finish_color);
            textinfo.setText("Wciśnij zakończ by skończyć skanowanie.");
            if (errButtonShown) {
              hideErrButton();
            }
          } else {
            textinfo.setText("Przybliż aparat do miejsc zawierających brakujące dane oraz popróbuj poprawić ostrość ujęcia.");
            // Example: start at t=100 s and an incomplete response at t=106 gives 6 >= 6, so the
            // error button appears.
            if (start_timestamp > 0) {
              if (nowTimestamp() - start_timestamp >= 6) {
                if (!errButtonShown) {
                  showErrButton();
                }
              }
            }
          }
          // Header row with a 0.7/0.3 width split, matching the product rows below.
          TableRow row2 = new TableRow(ScanActivity.this);
          TableLayout.LayoutParams trl2 = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
          row2.setLayoutParams(trl2);

          TextView mb_name = new TextView(ScanActivity.this);
          mb_name.setText("NAZWA");
          mb_name.setPadding(3, 3, 3, 3);
          mb_name.setTextColor(Color.parseColor("#DEDEFF"));
          mb_name.setTextSize(14);
          mb_name.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.7f));
          row2.addView(mb_name);

          TextView mb_price = new TextView(ScanActivity.this);
          mb_price.setText("KOSZT");
          mb_price.setPadding(3, 3, 3, 3);
          mb_price.setTextColor(Color.parseColor("#DEDEFF"));
          mb_price.setTextSize(14);
          mb_price.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.3f));
          row2.addView(mb_price);

          tl2.addView(row2);

          // Each product needs "name" and "price_total"; a missing products array or field throws
          // into the handler below, after the field table was already rebuilt.
          for (JsonElement _item : products) {
            JsonObject item = _item.getAsJsonObject();
            String name = item.get("name").getAsString();
            String price = item.get("price_total").getAsString();

            TableRow row3 = new TableRow(ScanActivity.this);
            TableLayout.LayoutParams trl3 = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            row3.setLayoutParams(trl3);

            TextView mb_name1 = new TextView(ScanActivity.this);
            mb_name1.setText(name);
            mb_name1.setTextColor(Color.WHITE);
            mb_name1.setTextSize(12);
            mb_name1.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.7f));
            row3.addView(mb_name1);

            TextView mb_price1 = new TextView(ScanActivity.this);
            mb_price1.setText(price );
            mb_price1.setTextColor(Color.WHITE);
            mb_price1.setTextSize(12);
            mb_price1.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.3f));
            row3.addView(mb_price1);

            tl2.addView(row3);
          }
        } catch(Exception e) {
          System.err.println("!!! Error while receiving result: " + e.getLocalizedMessage());
          e.printStackTrace(System.err);
        }

        // Runs after the try block, so a failed response still allows the next request; if finish
        // was pressed meanwhile, uploads are closed here.
        should_send_next_one = true;
        if (!running) {
          image_uploader.finish();
          show_preloader();
        }
      }
    }, params);
    ds2.execute();
  }

  private void show_preloader() {
    if (active) {
      // A new non-cancelable dialog is created only if none is showing; it stays up until
      // onUploadFinished dismisses it.
      if (progress == null || !progress.isShowing()) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            progress = new ProgressDialog(ScanActivity.this);
            progress.setTitle("Łączenie z serwerem");
            progress.setMessage("Proszę czekać...");
            progress.setCancelable(false);
            progress.show();
          }
        });
      }
    }
  }

  private void hide_preloader() {
    dismissProgressDialog();
  }

  private void dismissProgressDialog() {

    // The dialog is dismissed and dropped only while the activity is started or finishing.
    // Otherwise the reference is kept.
    if (progress != null && progress.isShowing()) {
      if (active || isFinishing()) {
        progress.dismiss();
        progress = null;
      }
    }

  }

  @Override
  public void onUploadFinished() {
    // A cancelled or refused scan has already finished with RESULT_CANCELED: it is not marked
    // finished, and a refused one has no hash_id to return.
    if (isFinishing()) {
      return;
    }
    hide_preloader();
    finish_scan();
  }

  protected void registerScan() {
    final User user = PrefUtils.getCurrentUser(this);
    DataSender ds = new DataSender(getString(R.string.panel_url) + "billstorage/c/" + getString(R.string.a_parameter) + "/?token=" + user.apiToken + "&gid=" + getString(R.string.gamification_id) + "&uid=" + user.id, new DataSender.ResultForUiListener() {
      @Override
      public void onDataResult(int responseCode, final JsonObject data) {
        // A reply with an "error" or without a "url" refuses the scan: the dialog's OK leaves with
        // RESULT_CANCELED and finishes the uploader.
        if (data.has("error") || !data.has("url")) {
          if (!active) {
            return ;
          }
          final String error = data.has("error") ? data.get("error").getAsString() : getString(R.string.general_error);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              AlertDialog.Builder alert_box = new AlertDialog.Builder(ScanActivity.this);
              alert_box.setMessage(error).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  setResult(Activity.RESULT_CANCELED, null);
                  finish();
                  running = false;
                  image_uploader.finish();
                }
              });
              AlertDialog alertDialog = alert_box.create();
              alertDialog.show();
            }
          });
        } else {
          String url = data.get("url").getAsString();
          // the hash id is the second-to-last dot-separated part of the URL path
          String[] url_path_parts = url.split("\\?")[0].split("\\.");

          // Example: "a/b.k1.jpg?x=y" keeps "a/b.k1.jpg", splits into ["a/b","k1","jpg"] and takes
          // "k1".
          hash_id = url_path_parts[url_path_parts.length - 2];
          upload_url = url;
          upload_url_used = false;
        }
      }
    });
    ds.execute();
  }

  @Override
  public void receiveDetections(Detector.Detections<TextBlock> detections) {
    SparseArray<TextBlock> items = detections.getDetectedItems();
    receiveTextBlocks(items);
  }

  public void receiveTextBlocks(SparseArray<TextBlock> text_blocks) {
    // Detections arriving before the start press or after finish are dropped.
    if (!running) {
      return ;
    }
    try {
      // Flattens blocks, lines and words into one array with one object per word, holding its text
      // and its corner points as {x, y} objects.
      JsonArray text = new JsonArray();
      for (int i = 0; i < text_blocks.size(); ++i) {
        TextBlock block = text_blocks.valueAt(i);

        List<? extends Text> lines = block.getComponents();
        for (Text line : lines) {
          List<? extends Text> words = line.getComponents();

          for (Text word : words) {
            JsonArray points = new JsonArray();
            Point[] corners = word.getCornerPoints();
            String text_points = "";
            for (Point p : corners) {
              JsonObject point = new JsonObject();
              point.addProperty("x", p.x);
              point.addProperty("y", p.y);
              points.add(point);
              text_points += p.x + "," + p.y + " ";
            }
            JsonObject text_el = new JsonObject();
            text_el.addProperty("text", word.getValue());
            text_el.add("points", points);
            text.add(text_el);
          }
        }
      }
      // processText decides whether this batch is actually sent, so most batches during a pending
      // request are discarded there.
      processText(text);
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
  }

  @Override
  public void release() {
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    try {
      // The camera permission can be missing if the surface appears before the user answered; the
      // request is repeated and the camera is not started.
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        return ;
      }
      cs.start(sf.getHolder());
      sf.getHolder().addCallback(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  private File getFile(int frame_id) {
    // The folder name is app_name with spaces, hyphens and dots turned into underscores, other
    // non-word characters dropped and underscores turned into hyphens; "Scan-It 2" becomes
    // "Scan-It-2".
    File sdDir = Environment.getExternalStorageDirectory();
    String start_string = getResources().getString(R.string.app_name).replaceAll("[ \\-\\.]", "_");
    String dir_letters = start_string.replaceAll("\\W+", "");
    dir_letters = dir_letters.replaceAll("_", "-");
    sdDir = new File(sdDir.toString() + "/" + dir_letters);
    sdDir.mkdirs();

    // The same frame id always maps to the same file, so saveImage overwrites and removeImage
    // deletes that one file.
    String filename = "p-" + frame_id + ".jpg";
    File imageFile = new File(sdDir, filename);
    return imageFile;
  }

  private void removeImage(int frame_id) {
    File imageFile = getFile(frame_id);
    if (imageFile.exists()) {
      imageFile.delete();
    }
  }

  private void saveImage(int frame_id, Bitmap image) {
    File imageFile = getFile(frame_id);
    Log.i(TAG, "" + imageFile);
    // An older file for the same frame id is deleted before the new JPEG is written at quality 90.
    if (imageFile.exists()) {
      imageFile.delete();
    }
    // The stream is closed by try-with-resources; write errors are printed and leave no exception
    // to the caller.
    try (FileOutputStream fos = new FileOutputStream(imageFile)) {
      image.compress(Bitmap.CompressFormat.JPEG, 90, fos);

      fos.flush();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onOcrPictureReceived(int frame_id, Bitmap bmp) {
    if (!running) {
      return ;
    }
    // Saves only when the previous frame has been handled by processText; later pictures are
    // skipped until text_frame_id catches up.
    if (current_frame_id == text_frame_id) {
      current_frame_id = frame_id;
      saveImage(current_frame_id, bmp);
    }
  }

  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    // Autofocus started by a touch is cancelled once it succeeds, which lets the continuous focus
    // mode resume.
    if (success) {
      cs.cancelAutoFocus();
    }
  }

  @Override
  public void doTouchFocus(final Rect tfocusRect) {
    // This activity is passed as the autofocus callback, so the result arrives in onAutoFocus.
    cs.doTouchFocus(tfocusRect, this);
  }
}
