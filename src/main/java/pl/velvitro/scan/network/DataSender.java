package pl.velvitro.scan.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One request to the panel server, made off the UI thread: GET without data, POST with it. The
 * listener gets the HTTP code and the answer on the UI thread; an answer that is not a JSON object,
 * or a request that failed, gives an empty JsonObject.
 */
public class DataSender {
  public interface ResultForUiListener {
    void onDataResult(int responseCode, JsonObject data);
  }

  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

  private final String url;
  private final ResultForUiListener listener;
  private Map<String, String> data;
  private boolean json;

  public DataSender(String url, ResultForUiListener listener) {
    this(url, listener, null);
  }

  public DataSender(String url, ResultForUiListener listener, Map<String, String> data) {
    this.url = url;
    this.listener = listener;
    this.data = data;
  }

  /** Sends the data as form fields, or as one JSON object when json is true. */
  public void setData(Map<String, String> data, boolean json) {
    this.data = data;
    this.json = json;
  }

  public void execute() {
    EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        int code = -1;
        JsonObject result = new JsonObject();
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          if (data != null) {
            byte[] body = (json ? new Gson().toJson(data) : form(data)).getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
              out.write(body);
            }
          }
          code = connection.getResponseCode();
          InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
          String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
          JsonElement parsed = JsonParser.parseString(text);
          if (parsed.isJsonObject()) {
            result = parsed.getAsJsonObject();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        final int responseCode = code;
        final JsonObject answer = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            listener.onDataResult(responseCode, answer);
          }
        });
      }
    });
  }

  private static String form(Map<String, String> data) {
    Uri.Builder builder = new Uri.Builder();
    for (Map.Entry<String, String> field : data.entrySet()) {
      builder.appendQueryParameter(field.getKey(), field.getValue());
    }
    return builder.build().getEncodedQuery();
  }
}
