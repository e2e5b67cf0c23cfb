/*
 * Shows the captured photo, a video thumbnail and masked identity details before submission, and
 * lets the user either save the record for later or save it and upload it. Intent extras supply
 * the entity, the photo and video paths, and, when a zip was already built, its path, size and
 * MD5. The action-bar save item and the upload button both run SaveTask. SaveTask builds a
 * TaskInfo off the UI thread, creating the zip when none was passed, and writes a row to the tasks
 * table keyed by passport id. Upload then hands the TaskInfo to HttpMultipartPost, whose result
 * comes back through the handler.
 */
package cn.teldanor.socialsec.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.data.EzidDataProvider;
import cn.teldanor.socialsec.client.data.EzidEntity;
import cn.teldanor.socialsec.client.data.TaskInfo;
import cn.teldanor.socialsec.client.net.HttpMultipartPost;
import cn.teldanor.socialsec.client.oversea.R;
import cn.teldanor.socialsec.client.utils.DateUtils;
import cn.teldanor.socialsec.client.utils.FileUtils;
import cn.teldanor.socialsec.client.utils.IdcardUtils;
import cn.teldanor.socialsec.client.utils.MD5Generator;
import cn.teldanor.socialsec.client.utils.ToastHelper;
import cn.teldanor.socialsec.client.utils.Utils;
import cn.teldanor.socialsec.client.utils.ZipUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;

public class RecordConfirm extends SherlockActivity implements
        View.OnClickListener {

    /**
     * Item id of the always-visible save action; selecting it runs SaveTask(false), which saves
     * without uploading.
     */
    private static final int MENU_SAVE_ACTION_ID = 100;

    /**
     * Read from the "ezid_entity" extra in onCreate, which also stores the capture location on it;
     * saveTaskInfo later writes that location as cap_location.
     */
    private EzidEntity userInfo;
    private Button uploadButton;
    /**
     * Null until SaveTask runs initTaskInfo; uploadTask, the handler and updateUploadStatus all
     * read it, so they only work after a save attempt.
     */
    private TaskInfo taskInfo;
    /**
     * Although the extra names end in uri, picPath and videoPath are used as plain file system
     * paths with new File.
     */
    private String picPath;
    private String videoPath;
    private ImageView photoImage;
    private ImageView videoImage;
    private TextView personNameText;
    private TextView personIdcardText;
    private TextView personSuText;
    private TextView personPhoneText;
    private TextView serviceTermText;
    private Button deleteButton;

    /**
     * Receives messages from HttpMultipartPost, which is given this handler in uploadTask.
     * UPLOAD_SUCCESS means upload finished, UPLOAD_FAILED carries an "error_msg" string in the data
     * bundle; other codes are ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case Constants.UPLOAD_SUCCESS:
                // Order matters: status is marked uploaded in memory and in the tasks table before
                // files are deleted and the activity returns success to its caller.
                taskInfo.setStatus(Constants.UPLOAD_SUCCESS);
                updateUploadStatus(Constants.UPLOAD_SUCCESS);
                cleanFiles();
                setResult(Constants.ACTIVITY_RET_CODE_SUCCESS);
                finish();
                break;
            case Constants.UPLOAD_FAILED:
                String errorMsg = msg.getData().getString(
                        "error_msg");
                ToastHelper.showToastLong(RecordConfirm.this, errorMsg);
                break;
            default:
                // Do nothing here.
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in effect when the content view is
        // inflated.
        this.setTheme(R.style.EzidTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_confirm);

        setTitle("确认认证信息");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        uploadButton = (Button) findViewById(R.id.uploadButton);

        photoImage = (ImageView) findViewById(R.id.photoImage);
        videoImage = (ImageView) findViewById(R.id.videoImage);
        personNameText = (TextView) findViewById(R.id.personNameText);
        personIdcardText = (TextView) findViewById(R.id.personIdcardText);
        personSuText = (TextView) findViewById(R.id.personSuText);
        personPhoneText = (TextView) findViewById(R.id.personPhoneText);
        serviceTermText = (TextView) findViewById(R.id.serviceTermText);

        userInfo = (EzidEntity) getIntent().getSerializableExtra(
                "ezid_entity");
        picPath = getIntent().getStringExtra("pic_taken_uri");
        videoPath = getIntent().getStringExtra("video_taken_uri");

        // When either file is missing, checkFiles shows its dialog and none of the views below are
        // filled or wired, so the upload button gets no listener.
        if(checkFiles()){
            final File picPathFile = new File(picPath);
            Uri url = Uri.fromFile(picPathFile);
            // ImageLoader is a process-wide singleton, so it is configured only on first use;
            // RGB_565 stores two bytes per pixel and IN_SAMPLE_INT decodes with an integer sample
            // size to limit memory.
            if (!ImageLoader.getInstance().isInited()) {
                DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                        getApplicationContext())
                        .memoryCache(new WeakMemoryCache())
                        .defaultDisplayImageOptions(defaultOptions).build();
                ImageLoader.getInstance().init(config);
            }
            ImageLoader.getInstance().displayImage(url.toString(), photoImage);

            photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(picPathFile), "image/*");
                    startActivity(intent);
                }
            });
            // The thumbnail is decoded synchronously from the video file; if no frame can be read
            // it is null and setImageBitmap leaves the view empty.
            Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            videoImage.setImageBitmap(videoThumb);

            videoImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Uri uri = Uri.fromFile(new File(videoPath));
                    intent.setDataAndType(uri, "video/*");
                    startActivity(intent);
                }
            });

            serviceTermText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    final Intent intent = new Intent(RecordConfirm.this,
                            ShowAgreement.class);
                    startActivity(intent);
                }
            });
            personNameText.setText(userInfo.getName());
            // Only a masked form of the passport id is shown; the full id stays in userInfo and is
            // used as the database key.
            personIdcardText.setText(IdcardUtils.getMaskDisplayString(userInfo
                    .getPassportId()));
            personSuText.setText(userInfo.getDepartment());
            personPhoneText.setText(userInfo.getMobileNum());
            // The location is stored on the entity rather than shown, and reaches the cap_location
            // column when the task is saved.
            userInfo.setCapLocation(Utils.getLocation(this));

            uploadButton.setOnClickListener(this);
        }
    }

    /**
     * Returns true only when both the photo and video files exist; otherwise it shows a
     * non-cancelable error dialog whose button finishes the activity.
     */
    private boolean checkFiles() {
        boolean result = false;
        File picFilePath = new File(picPath);
        File videoFilePath = new File(videoPath);
        if (picFilePath.exists() && videoFilePath.exists()) {
            result = true;
        } else {
            Dialog alertDialog = new AlertDialog.Builder(RecordConfirm.this)
                    .setTitle("错误")
                    .setMessage(
                            "您拍摄视频已损坏，请重新认证. 若您有任何疑问，"
                                    + "请发送电子邮件到service@mail.example")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    RecordConfirm.this.finish();
                                }
                            }).setCancelable(false).create();
            alertDialog.show();
        }
        return result;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 1, item MENU_SAVE_ACTION_ID, order 2; the same string resource is used both in add
        // and in setTitle.
        menu.add(1, MENU_SAVE_ACTION_ID,
                2, R.string.save_action_bar_txt)
                .setTitle(R.string.save_action_bar_txt)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the call in onResume so the analytics library can measure time spent on this
        // screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.uploadButton) {
            onClickUploadButton();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 1 and the home button both ask for confirmation before leaving; other ids fall
        // through to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
        case 1:
            closeActivity();
            break;
        case android.R.id.home:
            // app icon in action bar clicked; go home
            closeActivity();
            break;
        case MENU_SAVE_ACTION_ID:
            new SaveTask(false).execute();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    /**
     * The dialog is non-cancelable; its positive button, labeled no, only dismisses it, while the
     * negative button, labeled yes, finishes the activity without saving.
     */
    public void closeActivity() {
        Dialog alertDialog = new AlertDialog.Builder(RecordConfirm.this)
                .setTitle("警告").setMessage("您的认证信息尚未提交,确定返回?")
                .setPositiveButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setNegativeButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RecordConfirm.this.finish();
                    }
                }).setCancelable(false).create();
        alertDialog.show();
    }

    private void onClickUploadButton() {
        new SaveTask(true).execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to the confirmation dialog instead of super.onKeyDown, so the activity
        // closes only when the user confirms; every key is reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
        }
        return false;
    }

    /**
     * The checks run in order: network, then whether a TaskInfo was built, then video validity,
     * then overall task validity. Only when all pass does HttpMultipartPost start, reporting back
     * through handler.
     */
    private void uploadTask() {
        // 网络是否可用
        if (!Utils.isNetworkConnected(this)) {
            ToastHelper.showToast(this, R.string.network_unavailable);
            return;
        }
        if (taskInfo == null) {
            ToastHelper.showToast(this, R.string.user_info_initial_failed);
        } else if (!Utils.isVideoValid(taskInfo)) {
            // An unusable video cannot be retried from this screen, so the dialog's button
            // finishes the activity.
            Dialog alertDialog = new AlertDialog.Builder(RecordConfirm.this)
                    .setTitle("拍摄视频不符合要求")
                    .setMessage(
                            "您手机拍摄的视频不符合要求，可能是您手机不支持需要的视频拍摄."
                                    + "请尝试用其他手机进行认证. 若您有任何疑问，"
                                    + "请发送邮件到service@mail.example")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    RecordConfirm.this.finish();
                                }
                            }).setCancelable(false).create();
            alertDialog.show();
        } else {
            if (Utils.isTaksInfoValid(taskInfo)) {
                HttpMultipartPost post = new HttpMultipartPost(
                        RecordConfirm.this, taskInfo, handler);
                post.execute();
            } else if (!Utils.isSDAvailable()) {
                ToastHelper.showToast(this, R.string.sdcard_exception);
            } else {
                ToastHelper
                        .showToastLong(this, R.string.task_info_unavailable);
            }
        }
    }

    /**
     * Returns whether TaskInfo ends up with a usable zip. With a "zip_file_path" extra it takes
     * the passed zip size, path and MD5 as they are. Otherwise the photo and video sizes must
     * match the size extras, which read as 0 when missing, before the zip is rebuilt. Runs on
     * SaveTask's background thread.
     */
    private boolean initTaskInfo() {
        boolean result = false;
        taskInfo = new TaskInfo();
        taskInfo.setUserEntity(userInfo);
        taskInfo.setPicPath(picPath);
        taskInfo.setVideoPath(videoPath);
        boolean zipResult = false;
        if (getIntent().getStringExtra("zip_file_path") != null) {
            taskInfo.setZipFileSize(getIntent().getStringExtra("zip_file_size"));
            taskInfo.setZipFilePath(getIntent().getStringExtra("zip_file_path"));
            taskInfo.setZipFileMd5(getIntent().getStringExtra("zip_file_md5"));
            result = true;
        } else {
            long picFileSize = FileUtils.getFileSize(picPath);
            // A size mismatch is treated as a damaged capture and leaves result false. For
            // example, a 2,048,000 byte video against an extra of 2,000,000.
            if (picFileSize == getIntent().getLongExtra("pic_taken_size", 0)) {
                long videoFileSize = FileUtils.getFileSize(videoPath);
                if (videoFileSize == getIntent().getLongExtra(
                        "video_taken_size", 0)) {

                    File outputZipFileName = Utils
                            .getOutputZipFileName(taskInfo.getUserEntity()
                                    .getPassportId());
                    if (outputZipFileName == null) {
                        ToastHelper.showToast(this, R.string.file_creation_failed);
                        return result;
                    } else {
                        // Any zip already at the target path is deleted first, so the archive is
                        // written fresh.
                        if (outputZipFileName.exists()) {
                            FileUtils.deleteFile(outputZipFileName
                                    .getAbsolutePath());
                        }
                    }
                    zipResult = doZipFile(outputZipFileName);
                    // Size and MD5 are read from the finished zip only on success; on failure the
                    // zip fields stay unset and false is returned.
                    if (zipResult) {
                        String zipFileSize = calculateFileSize(outputZipFileName
                                .getAbsolutePath());
                        taskInfo.setZipFileSize(zipFileSize);
                        taskInfo.setZipFilePath(outputZipFileName
                                .getAbsolutePath());
                        String zipFileMd5 = MD5Generator
                                .md5sum(outputZipFileName.getAbsolutePath());
                        taskInfo.setZipFileMd5(zipFileMd5);
                    }
                    result = zipResult;
                }
            }
        }
        return result;
    }

    /**
     * Formats a size for display: one MiB or more gives megabytes with two decimals, otherwise
     * whole kilobytes rounded down. 3,670,016 bytes gives 3.50MB, 1,048,576 gives 1.00MB, 524,288
     * gives 512KB and 1,000 gives 0KB.
     */
    private String calculateFileSize(String filePath) {
        long zipSize = FileUtils.getFileSize(filePath);
        long MB_VAL = 1024 * 1024;
        StringBuilder retStr = new StringBuilder();
        if (zipSize / MB_VAL >= 1) {
            double sizeInMB = zipSize / (MB_VAL * 1.0);
            DecimalFormat dcmFmt = new DecimalFormat("0.00");
            retStr.append(dcmFmt.format(sizeInMB)).append("MB");
        } else {
            retStr.append(zipSize / 1024).append("KB");
        }
        return retStr.toString();
    }

    /**
     * Returns false with no message when either path is null or its file is missing; only an
     * unmounted card or a failed appZip shows the SD card toast.
     */
    private boolean doZipFile(File zipFile) {
        boolean zipResult = false;
        // check if the SD card is mounted
        if (!Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            ToastHelper.showToast(this, R.string.sdcard_exception);
        } else if (taskInfo.getPicPath() == null
                || taskInfo.getVideoPath() == null
                || !FileUtils.isFileExist(taskInfo.getPicPath())
                || !FileUtils.isFileExist(taskInfo.getVideoPath())) {
            // Do nothing here
        } else {
            // The archive is built from the folder that FileUtils.getFolderName derives from the
            // photo path, not from the two files named in taskInfo.
            String folderPath = FileUtils
                    .getFolderName(taskInfo.getPicPath());
            zipResult = ZipUtils.appZip(zipFile.getAbsolutePath(),
                    folderPath);
            if (!zipResult) {
                ToastHelper.showToast(this, R.string.sdcard_exception);
            }
        }
        return zipResult;
    }

    /**
     * Writes only when the zip was built here; with a passed-in zip the table is untouched. The
     * row is keyed by idcard_id, the passport id. An existing row is updated in place, keeping its
     * primery_account value; otherwise a new row is inserted with upload_status NOT_UPLOAD.
     */
    private void saveTaskInfo() {
        // 新生成ZIP文件
        if (getIntent().getStringExtra("zip_file_path") == null) {
            final ContentValues cv = new ContentValues();
            cv.put("user_name", taskInfo
                    .getUserEntity().getName());
            cv.put("val_code", taskInfo
                    .getUserEntity().getValidationCode());
            cv.put("user_pic_path",
                    taskInfo.getPicPath());
            cv.put("user_video_path",
                    taskInfo.getVideoPath());
            cv.put("zip_pack_path",
                    taskInfo.getZipFilePath());
            cv.put("zip_pack_md5",
                    taskInfo.getZipFileMd5());
            cv.put("upload_status", Constants.NOT_UPLOAD);
            cv.put("create_time",
                    DateUtils.getInstance().getYYYYMMDD());
            cv.put("zip_pack_size",
                    taskInfo.getZipFileSize());
            cv.put("social_sec_id", taskInfo
                    .getUserEntity().getSocialSecId());
            cv.put("user_phone", taskInfo
                    .getUserEntity().getMobileNum());
            cv.put("location", taskInfo
                    .getUserEntity().getServiceUnit());
            cv.put("department", taskInfo
                    .getUserEntity().getDepartment());
            cv.put("certform_id", taskInfo
                    .getUserEntity().getCertFormId());
            cv.put("cap_location", taskInfo
                    .getUserEntity().getCapLocation());
            // isPrimeryAccount runs before the lookup below, but its value survives only when a
            // new row is inserted.
            cv.put("primery_account", isPrimeryAccount());
            final Cursor cursor = getContentResolver()
                    .query(EzidDataProvider.CONTENT_URI_TASKS,
                            null,
                            "idcard_id=?",
                            new String[] { taskInfo.getUserEntity().getPassportId() },
                            null);
            if (cursor != null && cursor.moveToNext()) {
                //Keep original value for Primery account
                cv.put("primery_account", cursor.getInt(cursor
                        .getColumnIndex("primery_account")));
                getContentResolver().update(EzidDataProvider.CONTENT_URI_TASKS, cv,
                        "idcard_id=?",
                        new String[] { taskInfo.getUserEntity().getPassportId() });
            } else {
                cv.put("idcard_id", taskInfo
                        .getUserEntity().getPassportId());
                getContentResolver().insert(EzidDataProvider.CONTENT_URI_TASKS,
                        cv);
            }
            // The cursor was needed only to choose between update and insert, so it is closed
            // after either branch.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns PRIMARY_ACCOUNT_TYPE only when the tasks table has no rows at all, so the first saved
     * record becomes the primary account.
     */
    private int isPrimeryAccount() {
        Cursor cursor = getContentResolver().query(
                EzidDataProvider.CONTENT_URI_TASKS, null, null, null, null);
        int isPrimary;
        if (cursor.moveToNext()) {
            isPrimary = Constants.OTHER_ACCOUNT_TYPE;
        } else {
            isPrimary = Constants.PRIMARY_ACCOUNT_TYPE;
        }
        cursor.close();
        return isPrimary;
    }

    /**
     * Changes only upload_status of the row for the current passport id; if no row exists nothing
     * is written, since this method never inserts.
     */
    private void updateUploadStatus(int status) {
        final ContentValues cv = new ContentValues();
        cv.put("upload_status", status);
        final Cursor cursor = getContentResolver().query(
                EzidDataProvider.CONTENT_URI_TASKS,
                null,
                "idcard_id=?",
                new String[] { taskInfo.getUserEntity().getPassportId() },
                null);
        if (cursor != null && cursor.moveToNext()) {
            getContentResolver().update(
                    EzidDataProvider.CONTENT_URI_TASKS,
                    cv,
                    "idcard_id=?",
                    new String[] { taskInfo.getUserEntity().getPassportId() });
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Deletes the video and the ID card photo for this passport id. The photo and the zip are
     * left on disk.
     */
    private void cleanFiles() {
        File videoFile = new File(videoPath);
        if (videoFile.exists()) {
            videoFile.delete();
        }
        // The ID card image path is rebuilt from the passport id by Utils.getOutputMediaFile
        // rather than taken from an intent extra.
        File idcardFile = Utils.getOutputMediaFile(Constants.MEDIA_TYPE_IMAGE_IDCARD, userInfo.getPassportId());
        if(idcardFile.exists()){
            idcardFile.delete();
        }
    }

    /**
     * Builds and saves the task off the UI thread. With isUpload true, a successful save starts
     * the upload. With false, it shows a toast, returns ACTIVITY_RET_CODE_SUCCESS_2 and finishes.
     * Any failure shows a dialog that finishes the activity.
     */
    private class SaveTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog pd;

        /**
         * Fixed per instance; the activity creates a new SaveTask for each save or upload click.
         */
        boolean isUpload = false;
        
        public SaveTask(boolean isUpload){
            this.isUpload = isUpload;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is dismissed before any result dialog appears or the upload
            // starts.
            pd.dismiss();
            if (result) {
                if(isUpload){
                    // onPostExecute runs on the UI thread, so uploadTask can show its dialogs and
                    // toasts directly.
                    uploadTask();
                }else{
                    Toast.makeText(RecordConfirm.this, 
                            "认证信息保存成功，您可以稍后上传该认证信息", Toast.LENGTH_SHORT)
                        .show();
                    setResult(Constants.ACTIVITY_RET_CODE_SUCCESS_2);
                    finish();
                }
            } else {
                Dialog alertDialog = new AlertDialog.Builder(RecordConfirm.this)
                        .setTitle("拍摄视频不符合要求")
                        .setMessage(
                                "您手机拍摄的视频已损坏，请重新认证. 若您有任何疑问，"
                                        + "请发送电子邮件到service@mail.example")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        RecordConfirm.this.finish();
                                    }
                                }).setCancelable(false).create();
                alertDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Each SaveTask is new, so pd is null here and one progress dialog is created per run.
            if (pd == null) {
                pd = ProgressDialog.show(RecordConfirm.this, "提示", "正在保存信息...");
                pd.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success;
            // saveTaskInfo runs only after a successful initTaskInfo, so a row is written only
            // once the zip is in place.
            if (initTaskInfo()) {
                saveTaskInfo();
                success = true;
            } else {
                success = false;
            }
            return success;
        }
    }
}
