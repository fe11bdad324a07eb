/*
 * When a readiness check reports true, attaches a copy of a scene to the target's host. In mode 0
 * the scene is first looked up by the stored index in the current network; other modes use the
 * scene already held by the target.
 */
package app.pages;

import app.control.Scene;
import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.ui.Casa;

public final class DelayedAttachListener implements BooleanCallback
{
    public final DelayedTarget target;

    public final int mode;

    public final Casa app;

    public final int index;

    public DelayedAttachListener(DelayedTarget target, int mode, Casa app, int index)
    {
        this.target = target;
        this.mode = mode;
        this.app = app;
        this.index = index;
    }

    @Override
    public final void onResult(boolean ready)
    {
        DelayedTarget target = this.target;
        int mode = this.mode;
        Casa app = this.app;
        int index = this.index;
        if (ready)
        {
            if (mode == 0)
            {
                target.scene = app.domain.currentNetwork.findSceneById(index);
            }
            // Skips the attach when no scene is set or the host is locked. The copy takes the
            // original scene's width and height at origin 0,0 and is made visible before it is
            // attached.
            if (target.scene != null && !target.host.isLocked())
            {
                Scene target2 = target.scene.createCopy();
                if (target2 != null)
                {
                    target2.setBounds(0, 0, target.scene.width, target.scene.height);
                    target2.setVisible(true);
                    DelayedTarget.attach(target2, target.host, target.getOwner());
                }
            }
        }
    }
}
