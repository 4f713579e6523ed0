package calvivo.com.student.classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What the tests of this package do on screens: open a home cell, wait, read rows, drag. */
class Screens {

    /** The visible texts of each row of the list, joined by "|". */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // A null convertView builds a fresh row for each position, so rows off screen are read
            // too.
            texts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join("|", texts));
        }
        return rows;
    }

    private static void texts(View view, List<String> texts) {
        // Hidden subtrees and empty texts are skipped. A row with nothing left reads as "".
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        // Depth first, parent before children, so the texts follow the layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

}
