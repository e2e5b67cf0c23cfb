/*
 * Uploads the locally stored tasks that still await upload, on a worker thread controlled through
 * the binder. startBatchUpload starts a BatchUpload thread that reads all pending rows with
 * queryPendingTasks and posts them in order. For each task it reports start, progress and success
 * or failure, then ends with onNoMoreUploadTask. Listeners sit in a copy-on-write list, so clients
 * can add or remove them while the worker iterates, and the callbacks run on the worker thread.
 * stopBatchUpload sets the batch's cancel flag and aborts any post in flight.
 */
package cn.teldanor.socialsec.client.net;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;

import cn.teldanor.socialsec.client.data.EzidDataProvider;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.data.TaskInfo;
import cn.teldanor.socialsec.client.oversea.R;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Bound service that uploads the pending tasks one after the other and reports to its listeners.
 */
public class UploadService extends Service {

    /**
     * Copy-on-write keeps iteration on the worker thread from failing while the binder changes the
     * list.
     */
    private final CopyOnWriteArrayList<UploadListener> listeners =
            new CopyOnWriteArrayList<UploadListener>();

    private final UploadServiceBinder binder = new UploadServiceBinder();

    /**
     * The running batch, null when none.
     */
    private BatchUpload batch;

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, so they share the listener list and the running
        // batch.
        return binder;
    }

    public class UploadServiceBinder extends Binder {

        public void addUploadCompleteListener(UploadListener listener) {
            // addIfAbsent keeps a listener from being told twice about the same event.
            listeners.addIfAbsent(listener);
        }

        public void removeUploadCompleteListener(UploadListener listener) {
            listeners.remove(listener);
        }

        public void startBatchUpload() {
            // A fresh thread is made per call; batch refers to the newest one so stopBatchUpload
            // can cancel it.
            batch = new BatchUpload();
            batch.start();
        }

        public void stopBatchUpload() {
            if (batch != null) {
                batch.cancel();
                batch = null;
            }
        }
    }

    /**
     * Reads the pending tasks (upload_status 1), built as PersonList builds them from a row.
     */
    private List<TaskInfo> queryPendingTasks() {
        List<TaskInfo> tasks = new ArrayList<TaskInfo>();
        // Only rows whose upload_status is 1 are read; rows added after the query wait for a later
        // batch.
        Cursor c = getContentResolver().query(EzidDataProvider.CONTENT_URI_TASKS, null,
                "upload_status=1", null, null);
        while (c != null && c.moveToNext()) {
            EzidEntity userInfo = new EzidEntity();
            userInfo.setCertFormId(c.getLong(c.getColumnIndex("certform_id")));
            userInfo.setDepartment(c.getString(c.getColumnIndex("department")));
            userInfo.setPassportId(c.getString(c.getColumnIndex("idcard_id")));
            userInfo.setValidationCode(c.getString(c.getColumnIndex("val_code")));
            userInfo.setSocialSecId(c.getString(c.getColumnIndex("social_sec_id")));
            userInfo.setMobileNum(c.getString(c.getColumnIndex("user_phone")));
            userInfo.setServiceUnit(c.getString(c.getColumnIndex("location")));
            userInfo.setName(c.getString(c.getColumnIndex("user_name")));
            String capLocation = c.getString(c.getColumnIndex("cap_location"));
            // A missing capture location becomes an empty string.
            userInfo.setCapLocation(capLocation == null ? "" : capLocation);

            TaskInfo tInfo = new TaskInfo();
            tInfo.setUserEntity(userInfo);
            tInfo.setPicPath(c.getString(c.getColumnIndex("user_pic_path")));
            tInfo.setVideoPath(c.getString(c.getColumnIndex("user_video_path")));
            tInfo.setZipFilePath(c.getString(c.getColumnIndex("zip_pack_path")));
            tInfo.setZipFileMd5(c.getString(c.getColumnIndex("zip_pack_md5")));
            tInfo.setZipFileSize(c.getString(c.getColumnIndex("zip_pack_size")));
            tasks.add(tInfo);
        }
        // The cursor is closed after the list is built; a null cursor yields an empty list.
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return tasks;
    }

    /**
     * One batch: posts each pending task as HttpMultipartPost does, until the last or a cancel.
     */
    private class BatchUpload extends Thread {

        /**
         * Volatile because cancel runs on the binder caller's thread while run reads the flag on
         * this one.
         */
        private volatile boolean canceled = false;
        private volatile HttpPost httpPost;

        void cancel() {
            canceled = true;
            // Read once into a local so the null check and the abort act on the same request.
            HttpPost post = httpPost;
            if (post != null) {
                try {
                    // Aborting makes the blocking execute call in post throw, and post then
                    // returns null.
                    post.abort();
                } catch (Throwable ignored) {
                }
            }
        }

        @Override
        public void run() {
            // The task list is read once at the start; a cancel takes effect only between tasks or
            // during a post.
            for (TaskInfo tInfo : queryPendingTasks()) {
                if (canceled) {
                    break;
                }
                for (UploadListener l : listeners) {
                    l.onUploadStart(tInfo);
                }
                // Blocks until the server answers or the post is aborted.
                UploadResponse retVal = post(tInfo);
                // A cancelled post reports nothing, as in HttpMultipartPost.
                if (canceled) {
                    break;
                }
                for (UploadListener l : listeners) {
                    // Success needs a reply whose status is "true", ignoring case. A reply with
                    // any other status passes its message on, and no reply at all gives a generic
                    // server message.
                    if (retVal != null && "true".equalsIgnoreCase(retVal.getStatus())) {
                        l.onUploadComplete(tInfo);
                    } else if (retVal != null) {
                        l.onUploadFailed(tInfo, retVal.getMessage());
                    } else {
                        l.onUploadFailed(tInfo, getString(R.string.server_no_response));
                    }
                }
            }
            // Sent after the last task, and also after a cancel.
            for (UploadListener l : listeners) {
                l.onNoMoreUploadTask();
            }
        }

        /**
         * Returns the server's answer, or null when there is none or it can't be read.
         */
        private UploadResponse post(TaskInfo tInfo) {
            UploadResponse retVal = null;
            // Set before the cancel check so that any cancel arriving from this point on can abort
            // it.
            httpPost = new HttpPost(HttpMultipartPost.EZID_UPLOAD_API);
            // A cancel that came before httpPost was set could not abort it.
            if (canceled) {
                return null;
            }
            try {
                // A one-element array lets the anonymous listener read a length that is known only
                // after the entity is built.
                final long[] totalSize = new long[1];
                CustomMultiPartEntity multipartContent = HttpMultipartPost.createEntity(
                        UploadService.this, tInfo,
                        new CustomMultiPartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                // Progress in degrees, 0 to 360.
                                int degrees = (int) ((num / (float) totalSize[0]) * 360);
                                for (UploadListener l : listeners) {
                                    l.onUploadProgress(degrees);
                                }
                            }
                        });
                // Known before execute starts writing, so the listener divides by the real length.
                totalSize[0] = multipartContent.getContentLength();
                httpPost.setEntity(multipartContent);

                HttpResponse response = new DefaultHttpClient().execute(httpPost);
                String serverResponse = EntityUtils.toString(response.getEntity());
                retVal = new Gson().fromJson(serverResponse, UploadResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retVal;
        }
    }
}
