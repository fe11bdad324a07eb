package app.pages;

/**
 * Holder of the steps of a setup that waits for input between steps. Only the step is used: a
 * dialog (NameDialogConfirmListener) sets the step's pending action from the entered name and
 * lets the step proceed.
 */
public class SetupPage {

    /**
     * One step of a setup. The name entered for it is kept in name.
     */
    public static class Step {
        public String name;
        public Runnable pendingAction;

        /**
         * Runs the action that was waiting for the input, once; without one nothing happens.
         */
        public void proceed() {
            Runnable action = pendingAction;
            pendingAction = null;
            if (action != null) {
                action.run();
            }
        }
    }
}
