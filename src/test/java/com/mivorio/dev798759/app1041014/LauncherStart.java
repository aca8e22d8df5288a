/*
 * Walks the launcher's view tree depth first, starting from the window's decor view, and writes
 * out the visible non-empty texts in the order the views are nested.
 */
package com.mivorio.dev798759.app1041014;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The start command of the README (mvn -q test -Dtest=LauncherStart): starts the app's launcher
 * under Robolectric as the home screen would, and writes the texts it shows, one a line, to
 * target/launcher-screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        View screen = LauncherTest.startLauncher().getWindow().getDecorView();
        // Relative path, resolved against the directory the test runs in; FileWriter replaces any
        // earlier contents.
        File out = new File("target/launcher-screen.txt");
        try (Writer writer = new FileWriter(out)) {
            writeTexts(screen, writer);
        }
        System.out.println("Launcher screen written to " + out.getAbsolutePath());
    }

    private static void writeTexts(View view, Writer writer) throws IOException {
        // isShown is false when the view or any ancestor is not visible, so hidden texts are left
        // out; empty texts are skipped too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            writer.write(((TextView) view).getText() + "\n");
        }
        // Children are visited in index order, so the lines follow the layout order from top to
        // bottom of the tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), writer);
            }
        }
    }
}
