package app.pages;

import app.cloud.request.ResultCode;

import veldenia.sylvania.R;

/**
 * Part of the {@link UnitPage} class.
 */
public final class AddUserRoleTask implements Runnable {
    public final UnitPage userRole;
    public final ResultCode result;
    public final String userName;

    @Override
    public final void run() {
        // Any result other than ResultOk shows the same generic error, and the user name is then
        // unused.
        if(result == ResultCode.ResultOk) {
            userRole.onRoleAdded(userName);
            return;
        }

        userRole.showAlert(R.string.add_user_role_error);
    }


    /**
     * Constructor just takes the parameters.
     * @param userRole {@link UnitPage} instance reference.
     * @param result Result.
     * @param userName User name.
     */
    public AddUserRoleTask(UnitPage userRole, ResultCode result, String userName) {
        this.userRole = userRole;
        this.result = result;
        this.userName = userName;
    }
}
