package com.garmeza.mobilauto;

/**
 * Receives the outcome of ServerDataList.update, on the thread that ran the update.
 */
public interface IServerDataListUpdateListener {
    /**
     * Server data list update result, the last call of every update
     * @param success True when a server list came
     */
    public void onServerDataListUpdateResult(boolean success);

    /**
     * Server data list update error, called before the result when the update failed
     * @param message Error message
     */
    public void onServerDataListUpdateError(String message);
}
