/*
 * Builds the login screen and checks its fields and the default 中国 +86 area code. It then picks
 * the second entry of the area-code dialog and expects both the label and GlobalCode.areaCode to
 * change to 853.
 */
package calvivo.com.student.login;

import android.app.Dialog;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import calvivo.com.student.R;
import calvivo.com.student.login.controller.LoginActivity;
import code.common.other.GlobalCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void opensWithFieldsAndAreaCodeDialog() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.editText_user));
        assertNotNull(activity.findViewById(R.id.editText_password));
        TextView areaCode = activity.findViewById(R.id.textView_areacode);
        assertEquals("中国 +86", areaCode.getText().toString());

        activity.click_areacode(areaCode);
        // The dialog fragment is added through a transaction, so the main looper must run before
        // findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("areaCodeDialog")).getDialog();
        NumberPicker picker = dialog.findViewById(R.id.picker);
        picker.setValue(1);
        // NumberPicker.setValue does not notify the listener, so the change is passed to it by
        // hand, as a user scroll from 0 to 1 would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 1);
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("澳门 +853", areaCode.getText().toString());
        // The global holds only the digits, without the plus sign.
        assertEquals("853", GlobalCode.areaCode);
    }
}
