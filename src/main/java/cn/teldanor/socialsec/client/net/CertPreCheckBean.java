/*
 * Read-only holder with no setters; supported stays false and message stays null unless filled
 * from outside.
 */
package cn.teldanor.socialsec.client.net;

/**
 * Portal answer to the version pre-check: whether this app version is still supported, and why not.
 */
public class CertPreCheckBean {
    private boolean supported;
    private String message;

    public boolean isSupported() {
        return supported;
    }

    public String getMessage() {
        return message;
    }
}
