/*
 * Boots the app in a Robolectric JUnit run instead of checking anything. A BankServer serves the
 * JSON data file, and setupActivity takes LoginActivity through its lifecycle. print walks the
 * decor view's tree, then the decor view is drawn into a bitmap and saved as PNG.
 */
package com.DrariRex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import bankserver.BankServer;

/**
 * The host's part and no more: starts the bank server stand-in on the app's default address,
 * lets Robolectric create Appcontroller and the launcher LoginActivity, prints the screen's
 * visible texts and writes target/login.png. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BankServer server = new BankServer(new File("stubs/server/bank-data.json"));
        // Binds port 8080 on loopback; if another process already holds that port, start throws
        // and nothing after it runs.
        server.start(8080);
        View screen = Robolectric.setupActivity(LoginActivity.class).getWindow().getDecorView();
        print(screen);
        // The sizes come from the layout that setupActivity has already performed; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/login.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    /**
     * Pre-order walk over the tree. An empty TextView prints its hint in brackets instead of its
     * text, and a view that is not VISIBLE returns before any of its children are reached.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0)
                System.out.println(textView.getText());
            else if (textView.getHint() != null)
                System.out.println("[" + textView.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
