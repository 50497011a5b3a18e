package com.milevo.deploy.model;

/**
 * Answer of TOAST Cloud Deploy Service to an upload.
 */
public class TcdModel {

    private boolean success;
    private String result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
