/*
 * Declares callbacks for login-related operations: init data, saving player info, server login and
 * logout, account deletion, server time, activity info and leaderboard settlement. Success
 * callbacks carry a JSON string or a time where the method takes one, and every fail callback
 * takes no argument.
 */
package com.fenvotor.game.sdklibrary.login.util;

public interface LoginMgrListener {
    public void onInitDataSuccessCallback();
    public void onInitDataFailCallback();
    public void onSavePlayerInfoSuccessCallback();
    public void onSavePlayerInfoFailCallback();
    public void onLoginServerSuccessCallback(String _strLoginJson);
    public void onLoginServerFailCallback();
    public void onLoginServerCancelCallback();
    public void onLogoutServerSuccessCallback(String _strLogoutJson);
    public void onLogoutServerFailCallback();
    public void onDeleteAccountSuccessCallback();
    public void onDeleteAccountFailCallback();
    public void onGetServerTimeSuccessCallback(long serverTime);
    public void onGetServerTimeFailCallback();
    public void onGetActivityInfoSuccessCallback(String jsonData);
    public void onGetActivityInfoFailCallback();
    /**
     * Leaderboard confirmation reports its outcome through one boolean instead of a success/fail
     * pair.
     */
    public void onConfirmLeaderboardSettlementRecordsCallback(boolean isSuccess);
    public void onLeaderboardSettlementRecordsCallback(String dataJson);
    public void onLeaderboardFinishCallback(String leaderboardCode, String dataJson);
}
