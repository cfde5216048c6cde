/*
 * Stand-in for the Android host that launches the app: under Robolectric it starts the stand-in
 * portal, launches MainActivity as the launcher would, and prints what the app shows (title,
 * header buttons, the URL the WebView loads). Run it with the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.welviren.barrepro.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void start() throws Exception {
    StandInPortal.start();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("title: " + activity.getTitle());
    print(activity.getWindow().getDecorView());
  }

  private static void print(View view) {
    if (view instanceof WebView) System.out.println("web view loads: " + shadowOf((WebView) view).getLastLoadedUrl());
    else if (view instanceof Button && view.getVisibility() == View.VISIBLE) System.out.println("button: " + ((Button) view).getText());
    else if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) System.out.println("text: " + ((TextView) view).getText());
    if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
