package app.pages;

/**
 * The action of a setup step that waited for a name: gives the step the entered name.
 */
public final class StepAction implements Runnable {
    public final SetupPage.Step step;
    public final String name;

    public StepAction(SetupPage.Step step, String name) {
        this.step = step;
        this.name = name;
    }

    @Override
    public final void run() {
        step.name = name;
    }
}
