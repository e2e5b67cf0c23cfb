/*
 * Filled by Gson from the server's JSON reply in UploadService.post; it has only getters.
 */
package cn.teldanor.socialsec.client.net;

/**
 * Portal answer to an upload: status "true" on success, otherwise a message saying why.
 */
public class UploadResponse {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
