/*
 * Builds the info screen from fragment_info, showing Info.StationName and sending four buttons
 * through one shared click handler. onCreateView registers the fragment itself as the listener of
 * each button. onClick then picks an action by view id: an e-mail draft, the phone dialer, a view
 * of Info.GooglePlayURL, or a LogcatAsyncTask run against the hosting activity.
 */
package obnobex.mactechinteractiv.obnobex.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.radio.rock.R;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.service.LogcatAsyncTask;

/**
 * Station name plus buttons to e-mail, call, rate the app and send a log as feedback.
 */
public class FragmentInfo extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        ((TextView) view.findViewById(R.id.textStationName)).setText(Info.StationName);
        // Each of these ids must exist in fragment_info; otherwise findViewById returns null and
        // setting the listener throws.
        for (int id : new int[]{R.id.buttonEmail, R.id.buttonCall, R.id.buttonRate, R.id.buttonFeedback}) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonEmail:
                // ACTION_SENDTO with a mailto URI narrows the choice to mail apps, and the subject
                // travels as an extra.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Info.EmailId));
                email.putExtra(Intent.EXTRA_SUBJECT, Info.EmailSubject);
                startActivity(email);
                break;
            case R.id.buttonCall:
                // ACTION_DIAL only fills in the number in the dialer, so it needs no call
                // permission.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Info.MobileNo)));
                break;
            case R.id.buttonRate:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Info.GooglePlayURL)));
                break;
            case R.id.buttonFeedback:
                new LogcatAsyncTask(getActivity()).execute();
                break;
        }
    }
}
