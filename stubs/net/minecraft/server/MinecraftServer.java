// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    private final List<ServerLevel> levels = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;

    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    public ServerLevel overworld() {
        return levels.get(0);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The flag is ignored in this stub, unlike Minecraft, which with true waits for the server
     * thread to stop; here only running turns false.
     */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    /**
     * One server tick: every level ticks, then the queued tasks run.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : getAllLevels()) {
            level.tick(hasTimeLeft);
        }
        runAllTasks();
    }
}
