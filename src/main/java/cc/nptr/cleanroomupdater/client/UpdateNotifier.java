/*
 * Shows a single toast on the main menu once an update is ready. The first main-menu open claims
 * the started flag and checks the status right away. If the status is not yet final, a daemon
 * thread rechecks it each second until it becomes READY or reaches a state that rules out an
 * update. The shown flag is shared by the menu thread and the poller, which keeps the toast to one
 * display.
 */
package cc.nptr.cleanroomupdater.client;

import cc.nptr.cleanroomupdater.runtime.UpdateStatus;
import cc.nptr.cleanroomupdater.runtime.UpdaterRuntime;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.toasts.SystemToast;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class UpdateNotifier {
    public static final UpdateNotifier INSTANCE = new UpdateNotifier();

    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean shown = new AtomicBoolean();

    private UpdateNotifier() {
    }

    @SubscribeEvent
    public void onGuiOpen(GuiOpenEvent event) {
        // compareAndSet lets only the first main-menu open continue, so at most one poller is ever
        // started.
        if (!(event.getGui() instanceof GuiMainMenu) || !started.compareAndSet(false, true)) {
            return;
        }
        if (showIfReady() || isFinishedWithoutUpdate()) {
            return;
        }
        Thread notifier = new Thread(() -> {
            // 300 one-second sleeps cap polling at about five minutes. A status still pending
            // after that produces no toast, and an interrupt ends the loop early.
            for (int attempt = 0; attempt < 300; attempt++) {
                try {
                    Thread.sleep(1_000L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (showIfReady() || isFinishedWithoutUpdate()) {
                    return;
                }
            }
        }, "Cleanroom Update Notifier");
        notifier.setDaemon(true);
        notifier.start();
    }

    private boolean showIfReady() {
        UpdateStatus.Snapshot status = UpdaterRuntime.INSTANCE.status().snapshot();
        // Returns true once a toast has been scheduled, which tells callers to stop. Any state
        // other than READY returns false so polling goes on.
        if (shown.get() || status.state() != UpdateStatus.State.READY) {
            return shown.get();
        }
        // Both threads can reach this point together. The second compareAndSet lets only one of
        // them schedule the toast.
        if (!shown.compareAndSet(false, true)) {
            return true;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // The toast is built inside the lambda handed to the client, using the snapshot read
        // above.
        minecraft.func_152344_a(() -> {
            // launcherRestartRequired picks between the restart subtitle and the next-launch
            // subtitle.
            String subtitle = status.launcherRestartRequired()
                    ? "toast.cleanroomupdater.ready.restart"
                    : "toast.cleanroomupdater.ready.nextlaunch";
            minecraft.func_193033_an().func_192988_a(new SystemToast(
                    SystemToast.Type.TUTORIAL_HINT,
                    new TextComponentTranslation("toast.cleanroomupdater.ready.title"),
                    new TextComponentTranslation(subtitle)));
        });
        return true;
    }

    private boolean isFinishedWithoutUpdate() {
        UpdateStatus.State state = UpdaterRuntime.INSTANCE.status().snapshot().state();
        // These four states mean no update toast will follow, so callers stop polling.
        return state == UpdateStatus.State.DISABLED
                || state == UpdateStatus.State.UP_TO_DATE
                || state == UpdateStatus.State.FAILED
                || state == UpdateStatus.State.ROLLED_BACK;
    }
}
