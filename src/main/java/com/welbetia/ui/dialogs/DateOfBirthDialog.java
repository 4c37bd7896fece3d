package com.welbetia.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.DataStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks the user for the date of birth the service has not got yet. Confirming sends it as the
 * user's dateOfBirth (yyyy-MM-dd) and marks it submitted, so the main screen doesn't ask again.
 */
public class DateOfBirthDialog extends AppCompatDialog {

    private DatePicker datePicker;

    public DateOfBirthDialog(Context context) {
        super(context, R.style.BBMAppTheme_dialog);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        datePicker = new DatePicker(getContext());
        datePicker.setMaxDate(System.currentTimeMillis());
        layout.addView(datePicker);
        Button confirm = new Button(getContext());
        confirm.setText(R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                dismiss();
            }
        });
        layout.addView(confirm);
        setContentView(layout);
    }

    /**
     * Sends the date (month 1 to 12) as the user's date of birth.
     */
    void submit(int year, int month, int day) {
        String uri = Alaska.getMainModel().localUri();
        String date = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
        List<JSONObject> elements = new ArrayList<JSONObject>();
        try {
            elements.add(new JSONObject().put("uri", uri).put("dateOfBirth", date));
        } catch (JSONException e) {
            return;
        }
        Alaska.getMainModel().send(DataStore.Requests.listChange(elements, "user"));
        Alaska.getSettings().submitDateOfBirth();
    }
}
