package cz.dorvezo.softphone.util;

import android.os.AsyncTask;
import android.util.Pair;

import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Async task that compresses list of media files (Just image files yet)
 */
public class ProcessMediaFilesTask extends AsyncTask<Void, Runnable, Void> {
    //Media files and their index in MessageEvent
    private List<Pair<File, Integer>> mProcessImageList;
    private int mCompressImageFileSize;
    private int mCompressImageResolution;
    private MessageEvent mMessageEvent;
    private MediaUtils.OnProcessAttachmentsListener mListener;


    public ProcessMediaFilesTask(MessageEvent event,
                                 MediaUtils.OnProcessAttachmentsListener listener,
                                 int imageFileSize,
                                 int imageResolution) {
        mMessageEvent = event;
        mListener = listener;
        mCompressImageFileSize = imageFileSize;
        mCompressImageResolution = imageResolution;
        mProcessImageList = new ArrayList<>();
    }

    /**
     * Compress all image files in given MessageEvent attachments in background
     */
    public void processMediaFiles() {
        //Add image files to processList, other media files are just ignored
        for (int i = 0; i < mMessageEvent.getAttachmentCount(); i++) {
            // The index i travels with the file, so listener callbacks can map back to the
            // attachment position.
            EventAttachment attachment = mMessageEvent.getAttachmentAt(i);
            // Skips attachments with no content or whose content type does not contain "image".
            if (attachment.getContent() == null || !attachment.getContentType().contains("image"))
                continue; //Media file is null or just not an image
            mProcessImageList.add(new Pair<>(attachment.getContent(), i));
        }
        //Start processing if at least one file found
        if (!mProcessImageList.isEmpty()) {
            // AsyncTask runs only once, so call processMediaFiles once per instance. A second call
            // would also re-add the files.
            execute();
        } else {
            // With no images, completion is reported synchronously on the caller's thread and the
            // task never runs.
            mListener.onAllAttachmentsProcessed(mMessageEvent);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        for (Pair<File, Integer> mPair : mProcessImageList) {
            try {
                //Process in image file compression
                publishProgress( () -> mListener.onAttachmentProcess(mPair.first, mPair.second) );
                MediaUtils.compressImageFile(mPair.first, mCompressImageFileSize, mCompressImageResolution);
                publishProgress( () -> mListener.onAttachmentProcessed(mPair.first, mPair.second) );
            } catch (IOException e) {
                publishProgress( () -> mListener.onAttachmentProcessError(mPair.first, mPair.second) );
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Runnable... values) {
        //Posting progress runnable interface to listener
        values[0].run();
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        // Fires after every file, including those that failed.
        mListener.onAllAttachmentsProcessed(mMessageEvent);
    }
}
