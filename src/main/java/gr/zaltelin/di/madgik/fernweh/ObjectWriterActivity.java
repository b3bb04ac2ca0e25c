/*
 * Lists catalogue objects fetched as one JSON document from the configured server and writes a
 * chosen object's JSON to an NFC tag. ObjectSyncTask downloads and parses the document into
 * objectList, then attaches SessionObjectListAdapter. Tapping a card calls startWritingObject,
 * which stores the object, asks the parent activity to start NFC writing and shows a cancelable
 * prompt. When the parent reports the result through nfcWriteFinished, the prompt is dismissed
 * and, on success, a confirmation dialog offers to write the same object again.
 * objectScanPromptDialog and objectToWrite are shared between these steps, so a write must be
 * started before its result arrives.
 */
package gr.zaltelin.di.madgik.fernweh;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import gr.zaltelin.di.madgik.fernweh.config.NetworkHelper;
import gr.zaltelin.di.madgik.fernweh.data.DataHelper;
import gr.zaltelin.di.madgik.fernweh.data.catal.SessionObject;
import gr.zaltelin.di.madgik.fernweh.test.NFCWriterActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectWriterActivity extends NFCWriterActivity {

    private final String TAG = getClass().getSimpleName();

    SessionObjectListAdapter sessionObjectListAdapter;
    /**
     * Filled by ObjectSyncTask on a background thread and read on the main thread afterwards; the
     * adapter holds this same list instance.
     */
    List<SessionObject> objectList;
    RecyclerView objectRecView;
    /**
     * Holds whichever dialog was created last, either the scan prompt or the success dialog.
     */
    AlertDialog objectScanPromptDialog;
    /**
     * Kept so the Rewrite button can restart writing with the same object.
     */
    SessionObject objectToWrite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_writer);

        objectList = new ArrayList<>();
        objectRecView = findViewById(R.id.object_writer_recyclerview);
        // A fixed size lets the RecyclerView skip relayout when only item contents change.
        objectRecView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        objectRecView.setLayoutManager(llm);

        // Objects load asynchronously, and the list stays empty until the task finishes.
        new ObjectSyncTask().execute();

    }

    @Override
    protected void nfcWriteFinished(boolean success) {
        // This runs after startWritingObject, so objectScanPromptDialog refers to the scan prompt
        // and can be dismissed; on failure nothing further is shown.
        super.nfcWriteFinished(success);
        objectScanPromptDialog.dismiss();
        if (success) {
            AlertDialog.Builder promptDialogBuilder = new AlertDialog.Builder(ObjectWriterActivity.this);
            View promptView = getLayoutInflater().inflate(R.layout.dialog_session_login_object_scan, null);

            TextView wishText = promptView.findViewById(R.id.session_login_object_scan_prompt_text);
            wishText.setText("Object successfully written");

            ImageView wishImg = promptView.findViewById(R.id.session_login_object_scan_prompt_img);
            Drawable wishD = ContextCompat.getDrawable(ObjectWriterActivity.this, R.drawable.check_mark);
            wishImg.setImageDrawable(wishD);

            promptDialogBuilder.setView(promptView);

            // Rewrite restarts writing with the stored objectToWrite, which opens a new scan
            // prompt and replaces this dialog in objectScanPromptDialog.
            promptDialogBuilder.setPositiveButton("Rewrite", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startWritingObject(objectToWrite);
                }
            });

            promptDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            objectScanPromptDialog = promptDialogBuilder.create();
            objectScanPromptDialog.show();
        }
    }

    protected void startWritingObject(SessionObject objectToWrite) {
        this.objectToWrite = objectToWrite;
        // NFC writing is requested with the object's JSON before the prompt is built; the prompt
        // only tells the user to tap a tag.
        startNfcWriting(objectToWrite.toJson());
        // Open Nfc reader dialog
        AlertDialog.Builder promptDialogBuilder = new AlertDialog.Builder(ObjectWriterActivity.this);
        View promptView = getLayoutInflater().inflate(R.layout.dialog_session_login_object_scan, null);
        TextView wishText = promptView.findViewById(R.id.session_login_object_scan_prompt_text);
        wishText.setText("Tap an NFC tag to write details for " + objectToWrite.title);
        ImageView wishImg = promptView.findViewById(R.id.session_login_object_scan_prompt_img);
        // The image loads only when both the view and an image URL exist; the NFC drawable shows
        // while it loads and if it fails.
        if (wishImg != null && objectToWrite.image != null) {
            Glide.with(ObjectWriterActivity.this)
                    .load(objectToWrite.image)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.nfc_checkpoint_2)
                    .error(R.drawable.nfc_checkpoint_2)
                    .dontAnimate()
                    .into(wishImg);
        }

        promptDialogBuilder.setView(promptView);
        // Cancel only dismisses the prompt; this handler makes no NFC call.
        promptDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        objectScanPromptDialog = promptDialogBuilder.create();
        objectScanPromptDialog.show();
    }

    private class ObjectSyncTask extends android.os.AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            StringBuilder responseString;
            try {

                // Fetches the objects document at the server base URL extended with the path
                // segments catal_objects_201806 and objects.
                responseString = new StringBuilder(DataHelper.getJsonStringFromUri(Uri.parse(NetworkHelper.getCouchBaseURL(ObjectWriterActivity.this))
                        .buildUpon()
                        .appendPath("catal_objects_201806")
                        .appendPath("objects")
                        .build())
                );

                // Image values in the document are file names relative to the same document path,
                // so a base B and an image value x give B/catal_objects_201806/objects/x.
                String imageBaseUrl = NetworkHelper.getCouchBaseURL(ObjectWriterActivity.this) + "/catal_objects_201806/objects/";

                JSONObject objects = new JSONObject(responseString.toString());

                Iterator<String> iter = objects.keys();

                while (iter.hasNext()) {
                    String key = iter.next();
                    // Skips the document's metadata keys; every other top-level key must hold an
                    // array of objects with id, title, description and image strings.
                    if ( !key.equals("_id") && !key.equals("_rev") && !key.equals("_attachments"))
                    {
                        JSONArray objectArray = objects.getJSONArray(key);
                        for (int i = 0; i < objectArray.length(); i++) {
                            JSONObject objectJson = objectArray.getJSONObject(i);

                            SessionObject newObject = new SessionObject();

                            // getString throws JSONException for a missing field, which ends
                            // parsing of the whole document; objects added before that stay in
                            // objectList.
                            newObject.id = objectJson.getString("id");
                            newObject.title = objectJson.getString("title");
                            newObject.description = objectJson.getString("description");
                            newObject.image = imageBaseUrl + objectJson.getString("image");

                            objectList.add(newObject);
                        }
                    }
                }

            } catch (IOException | JSONException e) {
                // Network and parse failures are only printed, so the task completes with whatever
                // was parsed, possibly nothing.
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void params) {
            // The adapter is set inside the loop, so an empty objectList leaves the RecyclerView
            // without an adapter and nothing is shown.
            for (SessionObject sessionObject : objectList) {
                Log.d(TAG, "OBJECT FOUND " + sessionObject.title);
                sessionObjectListAdapter = new SessionObjectListAdapter(objectList);
                objectRecView.setAdapter(sessionObjectListAdapter);
            }
        }
    }

    /**
     * Reuses the organization list item layout; a click on the card reports the position last
     * stored by onBindViewHolder.
     */
    private static class SessionObjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        interface MyViewHolderClicks {
            void onClick(int position);
        }

        /**
         * Set in onBindViewHolder and read when the card is clicked.
         */
        protected int position;
        ImageView vLogo;
        TextView vName;
        TextView vDescription;
        private MyViewHolderClicks mListener;

        SessionObjectViewHolder(View v, MyViewHolderClicks listener) {
            super(v);
            mListener = listener;
            CardView cardView = v.findViewById(R.id.list_item_organization_card);
            cardView.setOnClickListener(this);

            vLogo = v.findViewById(R.id.organization_logo);
            vName = v.findViewById(R.id.organization_name);
            vDescription = v.findViewById(R.id.organization_desc);
        }

        @Override
        public void onClick(View view) {
            mListener.onClick(position);
        }
    }

    private class SessionObjectListAdapter extends RecyclerView.Adapter<SessionObjectViewHolder> {

        private List<SessionObject> objectList;
        private Context context;

        SessionObjectListAdapter(List<SessionObject> objectList) {
            this.objectList = objectList;
        }

        @Override
        public int getItemCount() {
            return objectList.size();
        }

        @Override
        public SessionObjectViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The context is kept for Glide and the rounded drawable in onBindViewHolder, which
            // runs only after a view holder has been created.
            context = viewGroup.getContext();
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_organizations, viewGroup, false);

            return new SessionObjectViewHolder(v, new SessionObjectViewHolder.MyViewHolderClicks() {
                @Override
                public void onClick(int position) {
                    // The position indexes the adapter's list, which is the activity's objectList.
                    startWritingObject(objectList.get(position));
                }
            });
        }

        @Override
        public void onBindViewHolder(SessionObjectViewHolder sessionObjectViewHolder, int i) {
            SessionObject sessionObject = objectList.get(i);
            // Null entries are skipped entirely, including the position update.
            if (sessionObject != null) {

                if (sessionObjectViewHolder.vLogo != null) {
                    if (sessionObject.image != null) {

                        final ImageView imageView = sessionObjectViewHolder.vLogo;
                        Glide.with(context)
                                .load(sessionObject.image)
                                .asBitmap()
                                .centerCrop()
                                .error(R.drawable.placeholder_large)
                                .dontAnimate()
                                .into(new BitmapImageViewTarget(imageView) {
                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        RoundedBitmapDrawable circularBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                        circularBitmapDrawable.setCircular(true);
                                        imageView.setImageDrawable(circularBitmapDrawable);
                                    }
                                });
                    }
                    else {
                        // Without an image URL, the logo view is removed from the layout rather
                        // than left blank.
                        sessionObjectViewHolder.vLogo.setVisibility(View.GONE);
                    }
                }

                if (sessionObjectViewHolder.vName != null) {
                    if (sessionObject.title != null) {
                        sessionObjectViewHolder.vName.setText(sessionObject.title);
                    }
                    else {
                        sessionObjectViewHolder.vName.setVisibility(View.GONE);
                    }
                }

                if (sessionObjectViewHolder.vDescription != null) {
                    if (sessionObject.description != null) {
                        sessionObjectViewHolder.vDescription.setText(sessionObject.description);
                    }
                    else {
                        sessionObjectViewHolder.vDescription.setVisibility(View.GONE);
                    }
                }

                // Stored for the click listener, which looks up the object by this index.
                sessionObjectViewHolder.position = i;
            }
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the positions themselves.
            return position;
        }
    }
}
