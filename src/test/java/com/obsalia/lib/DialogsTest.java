/*
 * Checks the three dialogs the helper opens, the text-entry box, the native alert and the activity
 * indicator, by finding their widgets in the dialog's view tree and counting the answer lines sent
 * to the engine. The box helper calls idle() and then takes the newest dialog from the Robolectric
 * shadows. Answers are matched as whole lines built by result, so each check also pins the
 * answer's code and text.
 */
package com.obsalia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.beldelin.th.siamgame.ggplay.rcc.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DialogsTest extends GameTestBase {
    /**
     * Depth-first search that checks the view itself before its children, in child order, and
     * returns null when nothing matches; in a dialog holding an EditText and a Button, asking for
     * Button skips the EditText and returns the button.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Counts exact matches instead of checking presence, so a test can tell a single answer from a
     * repeated one.
     */
    private static long count(String line) {
        return engine().stream().filter(line::equals).count();
    }

    private static Dialog editBox(String text, String okText, int flags, int maxLength) {
        KartHelper.showEditTextDialog(text, okText, flags, maxLength);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void editTextDialogAnswersOnceWithTextOrCancel() {
        Dialog dlg = editBox("hi", "", 0, 0);
        EditText edit = find(dlg.getWindow().getDecorView(), EditText.class);
        Button ok = find(dlg.getWindow().getDecorView(), Button.class);
        assertEquals("hi", edit.getText().toString());
        // An empty okText falls back to the label OK.
        assertEquals("OK", ok.getText().toString());
        edit.setText("hello");
        ok.performClick();
        idle();
        assertFalse(dlg.isShowing());
        assertEquals(1, count(result("EditBox", "1", "hello")));
        // OK answers code 1 with the typed text, and closing the dialog adds no cancel answer, so
        // each box answers once.
        assertEquals(0, count(result("EditBox", "0", "")));

        // Cancelling answers code 0 with empty text.
        editBox("", "Go", 0, 0).cancel();
        idle();
        assertEquals(1, count(result("EditBox", "0", "")));
    }

    @Test
    public void editTextFlagsChooseInputTypeReturnKeyAndLimit() {
        // These are the flag bits the box reads: email 2, numeric 4, decimal 8, password 256, done
        // 65536 and send 131072.
        int email = 1 << 1, numeric = 1 << 2, decimal = 1 << 3, password = 1 << 8, send = 1 << 17, done = 1 << 16;
        EditText edit = find(editBox("", "OK", email | numeric | password | send, 5).getWindow().getDecorView(), EditText.class);
        // With password set and decimal absent, the box stays a text password field, and the email
        // and numeric bits have no effect.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        assertEquals(EditorInfo.IME_ACTION_SEND, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // The no-extract flag keeps the full-screen landscape editor from taking the place of the
        // dialog.
        assertNotEquals(0, edit.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        edit.setText("abcdefgh");
        // A maxLength of 5 cuts the eight characters to abcde.
        assertEquals("abcde", edit.getText().toString());

        // Flag value 1 alone asks for multi-line text of at least three lines.
        edit = find(editBox("", "OK", 1, 0).getWindow().getDecorView(), EditText.class);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, edit.getInputType());
        assertEquals(3, edit.getMinLines());

        edit = find(editBox("", "OK", numeric | decimal | password | done, 0).getWindow().getDecorView(), EditText.class);
        // Numeric together with decimal gives a signed number password, and no NUMBER_FLAG_DECIMAL
        // bit is added.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_VARIATION_PASSWORD, edit.getInputType());
        // The Enter key counts on key down only; a return action ends the dialog.
        edit.setText("x");
        edit.onEditorAction(EditorInfo.IME_NULL);
        assertEquals(0, count(result("EditBox", "1", "x")));
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, count(result("EditBox", "1", "x")));
    }

    private static AlertDialog alert(String id, String cancelText) {
        // The arguments are id, title, message, OK label and cancel label, and the id is echoed in
        // every answer.
        KartHelper.callCommonMethod("NativeAlert", new String[] {id, "Title", "Message", "OK", cancelText});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void nativeAlertAnswersOkAndDismiss() {
        AlertDialog dialog = alert("5", "Cancel");
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("Title", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button answers code 1.
        assertEngineGot(result("NativeAlert", "5", "1"));

        dialog = alert("6", "Cancel");
        // Dismissing by id closes the dialog and answers code 2, the same code a cancel gives.
        KartHelper.callCommonMethod("NativeAlertDismiss", new String[] {"6"});
        assertFalse(dialog.isShowing());
        assertEngineGot(result("NativeAlert", "6", "2"));
    }

    @Test
    public void nativeAlertCancelBackKeyAndMissingNegativeButton() {
        alert("7", "Cancel").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEngineGot(result("NativeAlert", "7", "2"));

        AlertDialog dialog = alert("8", "");
        // An empty cancel label hides the negative button instead of showing a blank one.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The back key is consumed and forwarded as a key-down with code 4 (KEYCODE_BACK), and the
        // alert stays open.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.isShowing());
        assertEngineGot("KartNative.OnKeyDown 4");
        dialog.cancel();
        idle();
        assertEngineGot(result("NativeAlert", "8", "2"));

        int before = engine().size();
        // Id 8 was already answered, so a later dismiss adds no line.
        KartHelper.callCommonMethod("NativeAlertDismiss", new String[] {"8"});
        assertEquals(before, engine().size());
    }

    @Test
    public void activityIndicatorShowsFramesOnceAndHides() {
        // A comma-separated list of drawable names becomes a looping frame animation; three names
        // give three frames of 333 ms each.
        KartHelper.callCommonMethod("showActivityIndicator", new String[] {"icon,icon,icon"});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(KartHelper.isActivityIndicatorShow());
        // The dialog is not cancelable, so only hideActivityIndicator closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        AnimationDrawable frames = (AnimationDrawable) find(dialog.getWindow().getDecorView(), ImageView.class).getBackground();
        assertEquals(3, frames.getNumberOfFrames());
        assertEquals(333, frames.getDuration(0));
        assertFalse(frames.isOneShot());

        KartHelper.callCommonMethod("showActivityIndicator", new String[] {""});
        // Showing again while one is up reuses the open dialog instead of stacking a second one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.isShowing());
        assertEngineGot("KartNative.OnKeyDown 4");

        KartHelper.callCommonMethod("hideActivityIndicator", new String[0]);
        assertFalse(dialog.isShowing());
        assertFalse(KartHelper.isActivityIndicatorShow());

        // An empty name list shows a plain ProgressBar spinner with no frame image.
        KartHelper.callCommonMethod("showActivityIndicator", new String[] {""});
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertNotNull(find(spinner.getWindow().getDecorView(), ProgressBar.class));
        assertNull(find(spinner.getWindow().getDecorView(), ImageView.class));
    }
}
