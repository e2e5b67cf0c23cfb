/*
 * Uploads one task's zip archive and form fields to the server as a multipart POST on a background
 * thread, while a modal progress dialog runs on the UI thread. onPreExecute shows the dialog.
 * doInBackground builds the body with createEntity and sends it, and the body's listener publishes
 * percentages to onProgressUpdate. onPostExecute reports the parsed reply to the handler as
 * UPLOAD_SUCCESS or UPLOAD_FAILED, or shows a toast when no reply was parsed. httpPost,
 * currentProgress, totalSize, isCanceled and retVal are shared between the two threads, and a user
 * cancel made while the body is still sending aborts it and suppresses the result.
 */
package cn.teldanor.socialsec.client.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.teldanor.socialsec.client.Constants;
import cn.teldanor.socialsec.client.data.TaskInfo;
import cn.teldanor.socialsec.client.utils.FileUtils;
import cn.teldanor.socialsec.client.utils.ToastHelper;
import cn.teldanor.socialsec.client.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost extends AsyncTask<String, Integer, String> {

    public static final String EZID_UPLOAD_API = DataReader.SERVER_ADDR + "/socialsec-cert-mobile/foreign/upload-x";
    /**
     * Percentage meaning the body is fully sent: at this value onProgressUpdate hides the cancel
     * button and the cancel listener no longer aborts.
     */
    private final int HORIZONTAL_PROGRESS_MAX = 100;

    private HttpClient httpClient;
    private HttpPost httpPost;

    private long totalSize;
    private ProgressDialog pd;
    private int currentProgress;
    private Context context;
    /**
     * Set only by a user cancel before the body is fully sent; onPostExecute then skips all
     * reporting, so neither the handler nor a toast is reached.
     */
    private boolean isCanceled = false;
    private Handler handler;
    private TaskInfo tInfo;
    /**
     * Written in doInBackground and read in onPostExecute; it stays null when sending or parsing
     * throws.
     */
    private UploadResponse retVal;

    public HttpMultipartPost(Context context, TaskInfo tInfo, Handler handler) {
        super();
        this.context = context;
        this.tInfo = tInfo;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        pd = new ProgressDialog(context);
        if (Utils.isShowProgress()) {
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        } else {
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        pd.setMessage("信息上传中...");
        // Back presses and outside touches cannot dismiss the dialog; the neutral button is the
        // only way to cancel, and pd.cancel() passes that on to the cancel listener.
        pd.setCancelable(false);
        pd.setButton(DialogInterface.BUTTON_NEUTRAL, "取消上传", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pd.cancel();
            }
        });
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Aborting makes httpClient.execute throw on the background thread, where the
                // exception is caught and retVal stays null. httpPost is null until doInBackground
                // creates it, and at 100% nothing is aborted because the body has already been
                // sent.
                if (currentProgress != HORIZONTAL_PROGRESS_MAX && httpPost != null) {
                    try {
                        httpPost.abort();
                    } catch (Throwable ignored) {
                    }
                    isCanceled = true;
                }
            }
        });
        pd.show();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {

        String serverResponse = null;
        httpClient = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();

        LocationContext.getInstance().getUrlbyLocation(tInfo.getUserEntity().getLocation());
        httpPost = new HttpPost(EZID_UPLOAD_API);

        try {
            CustomMultiPartEntity multipartContent = createEntity(context, tInfo,
                    new CustomMultiPartEntity.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            // totalSize is the divisor: 5,000 of 20,000 bytes gives 0.25 * 100 =
                            // 25. The int cast truncates, so 19,999 of 20,000 gives 99 and only
                            // the final byte reaches 100.
                            currentProgress = (int) ((num / (float) totalSize) * 100);
                            // Call publishProgress
                            publishProgress(currentProgress);
                        }
                    });

            // totalSize is set before execute writes the body, which is when the listener first
            // fires, so the divisor is ready in time.
            totalSize = multipartContent.getContentLength();

            httpPost.setEntity(multipartContent);

            HttpResponse response = httpClient.execute(httpPost, httpContext);
            serverResponse = EntityUtils.toString(response.getEntity());
            System.out.println(serverResponse);

            Gson gson = new Gson();
            Type type = new TypeToken<UploadResponse>() {
            }.getType();
            retVal = gson.fromJson(serverResponse, type);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return serverResponse;
    }

    /**
     * Builds the upload body for the task: the form fields and the zip file. The listener is told
     * the bytes written so far while the body is sent.
     */
    static CustomMultiPartEntity createEntity(Context context, TaskInfo tInfo,
            CustomMultiPartEntity.ProgressListener listener) throws UnsupportedEncodingException {
        CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(HttpMultipartMode.STRICT, listener);
        // Only the certFormId and name parts get UTF-8 explicitly; the other string parts use the
        // library's default charset.
        Charset charset = Charset.forName("UTF-8");

        multipartContent.addPart("certFormId",
                new StringBody(Long.toString(tInfo.getUserEntity().getCertFormId()), charset));

        multipartContent.addPart("name", new StringBody(tInfo.getUserEntity().getName(), charset));
        multipartContent.addPart("idcardNum", new StringBody(tInfo.getUserEntity().getPassportId()));

        multipartContent.addPart("validationCode", new StringBody(tInfo.getUserEntity().getValidationCode()));
        multipartContent.addPart("md5Value", new StringBody(tInfo.getZipFileMd5()));

        multipartContent.addPart("su", new StringBody(tInfo.getUserEntity().getServiceUnit()));
        multipartContent.addPart("location", new StringBody(tInfo.getUserEntity().getCapLocation()));

        // A missing push registration id is sent as an empty string, so the device part is always
        // present.
        PushAgent mPushAgent = PushAgent.getInstance(context);
        String deviceToken = mPushAgent.getRegistrationId();
        if (deviceToken == null) {
            deviceToken = "";
        }
        multipartContent.addPart("device", new StringBody(deviceToken));

        // Null, an empty string, or the literal text null in any case are all sent as an empty
        // mobileNum; email below follows the same rule.
        if (tInfo.getUserEntity().getMobileNum() == null
                || "null".equalsIgnoreCase(tInfo.getUserEntity().getMobileNum())
                || "".equals(tInfo.getUserEntity().getMobileNum())) {
            multipartContent.addPart("mobileNum", new StringBody(""));
        } else {
            multipartContent.addPart("mobileNum", new StringBody(tInfo.getUserEntity().getMobileNum()));
        }

        if (tInfo.getUserEntity().getEmail() == null
                || "null".equalsIgnoreCase(tInfo.getUserEntity().getEmail())
                || "".equals(tInfo.getUserEntity().getEmail())) {
            multipartContent.addPart("email", new StringBody(""));
        } else {
            multipartContent.addPart("email", new StringBody(tInfo.getUserEntity().getEmail()));
        }

        multipartContent.addPart("source", new StringBody("Android"));

        // FileBody reads the zip when the body is written, not when it is built, so the file must
        // still exist at that point.
        multipartContent.addPart("file", new FileBody(new File(tInfo.getZipFilePath())));
        return multipartContent;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // At 100 the body is sent and the server is still processing, so the message changes and
        // the cancel button is hidden.
        if (progress[0] == HORIZONTAL_PROGRESS_MAX) {
            pd.setMessage("上传完毕，内容后台处理中...");
            pd.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
        }
        pd.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        pd.dismiss();

        // 区分出来是由于用户手动取消，还是异常等原因的取消
        if (!isCanceled) {
            if (retVal != null) {
                // Only a status of true, in any case, counts as success; the local zip is deleted
                // before the handler receives UPLOAD_SUCCESS.
                if ("true".equalsIgnoreCase(retVal.getStatus())) {
                    FileUtils.deleteFile(tInfo.getZipFilePath());
                    // 上传完成
                    handler.sendEmptyMessage(Constants.UPLOAD_SUCCESS);
                } else {
                    // Any other status sends UPLOAD_FAILED with the server's message under the
                    // error_msg key.
                    Message msg = new Message();
                    // 显示错误信息
                    msg.what = Constants.UPLOAD_FAILED;
                    Bundle bd = new Bundle();
                    bd.putString("error_msg", retVal.getMessage());
                    msg.setData(bd);
                    handler.sendMessage(msg);
                }
            } else {
                // A null retVal means no parsable reply arrived, so the user gets a toast and the
                // handler receives nothing.
                ToastHelper.showToast(context, "上传失败，请检查网络是否正常连接！");
            }
        }
    }
}
