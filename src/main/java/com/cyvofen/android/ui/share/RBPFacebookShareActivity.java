/*
 * Opens the Facebook share dialog with a link post built from the intent's subject, message, link
 * and image URL, and closes once the dialog reports an outcome. onCreate reads the extras and
 * connects the dialog to a callback manager. The first onResume opens the dialog, and
 * onActivityResult hands the dialog's result to the callback manager, which fires onSuccess,
 * onCancel or onError. Each of those outcomes, and the case where link content cannot be shown,
 * ends in finish.
 */
package com.cyvofen.android.ui.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.rennozo.android.log.RennozoLog;
import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseSupportActivity;

public class RBPFacebookShareActivity extends RBPBaseSupportActivity {
    /**
     * Keys shared by createStartActivityIntent and onCreate; any of the four values may be absent
     * and read back as null.
     */
    private static String EXTRA_MESSAGE = "message";
    private static String EXTRA_SUBJECT = "subject";
    private static String EXTRA_LINK = "link";
    private static String EXTRA_IMAGEURL = "imageUrl";

    private String message;
    private String subject;
    private String link;
    private String imageUrl;

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Returning from the dialog resumes the activity again, so this flag keeps the dialog from
     * reopening. It is not saved in the instance state, so a recreated activity starts at false
     * again.
     */
    private boolean shared = false;

    // Activity stuff
    public static Intent createStartActivityIntent(Context context, String message, String subject, String link, String imageUrl) {
        Intent intent = new Intent(context.getApplicationContext(), RBPFacebookShareActivity.class);
        intent.putExtra(RBPFacebookShareActivity.EXTRA_MESSAGE, message);
        intent.putExtra(RBPFacebookShareActivity.EXTRA_SUBJECT, subject);
        intent.putExtra(RBPFacebookShareActivity.EXTRA_LINK, link);
        intent.putExtra(RBPFacebookShareActivity.EXTRA_IMAGEURL, imageUrl);

        return(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_facebook_share);

        Intent intent = getIntent();
        message = intent.getStringExtra(RBPFacebookShareActivity.EXTRA_MESSAGE);
        subject = intent.getStringExtra(RBPFacebookShareActivity.EXTRA_SUBJECT);
        link = intent.getStringExtra(RBPFacebookShareActivity.EXTRA_LINK);
        imageUrl = intent.getStringExtra(RBPFacebookShareActivity.EXTRA_IMAGEURL);

        // The SDK is initialised before the callback manager and dialog are created.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result sharerResult) {
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                finish();

                // finish only schedules the close, so the log and toast below still run.
                RennozoLog.i("RBPFacebookShareActivity", "FacebookCallback", "Share error: " + error.toString());

                Toast.makeText(RBPFacebookShareActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(!shared) {
            shared = true;

            // The subject becomes the post title and the message its description.
            publishFeedDialog(subject, message, link, imageUrl);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The share result reaches the registered callback only through this forwarding; without
        // it the activity would never finish.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void publishFeedDialog(String title, String description, String link, String imageUrl) {
        // When link content cannot be shown, no share is started and the activity finishes.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            // Uri.parse throws on null, so a missing link or image URL is passed to the builder as
            // a null Uri instead.
            Uri linkUri = link == null ? null : Uri.parse(link);
            Uri imageUri = imageUrl == null ? null : Uri.parse(imageUrl);
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(
                            description)
                    .setContentUrl(linkUri)
                    .setImageUrl(imageUri)
                    .build();


            shareDialog.show(linkContent);
        }
        else {
            finish();
        }
    }
}
