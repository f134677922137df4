/*
 * Animates the map's rotation angle toward a target on its own thread and rotates points between
 * screen and map coordinates. startRotation computes a per-millisecond speed covering the shorter
 * way to the target over 600 ms, then starts or wakes the thread. run steps currentAngle about
 * every 40 ms, requests a repaint each step, and snaps to the target when time runs out or the
 * integer angle matches. Coordinate conversions use roundedAngle, which changes only when
 * updateIntAngle is called. setTarget starts nothing while locked, and setReady(false) turns the
 * map back to angle 0.
 */
package unnamed;

import android.graphics.PointF;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapRotator implements Runnable {

    /**
     * Written by the rotator thread and read by unsynchronized callers such as getAngle and
     * isRotating.
     */
    private volatile float currentAngle;
    private int targetAngle;
    private float speed;
    private static final float TIME = 600.0f;
    private int elapsed;
    private long lastTime;
    private boolean ready;
    private MapController controller;
    private Thread thread;
    private volatile boolean running;
    private int roundedAngle;
    private LongPoint pivot = new LongPoint(0, 0);
    private boolean locked;

    public void setReady(boolean newReady) {
        // Only an actual change of ready acts; turning it off sets the target to 0, so the angle
        // animates back to 0.
        if (ready != newReady) {
            ready = newReady;
            if (!ready) {
                targetAngle = 0;
            }
            startRotation();
        }
    }

    public boolean isRotating() {
        // While not ready, the map still counts as rotating until the angle has returned to 0.
        if (!ready && currentAngle != 0) {
            return true;
        } else {
            return ready;
        }
    }

    public void setTarget(float newAngle) {
        targetAngle = Math.round(newAngle);
        if (!locked && ready) {
            startRotation();
        }
    }

    public void setAngle(float newAngle) {
        currentAngle = newAngle;
    }

    private synchronized void startRotation() {
        lastTime = System.currentTimeMillis();
        elapsed = 0;
        // Example: target 10 and current 350 give -340, which becomes 20, so speed is 20/600,
        // about 0.033 degrees per millisecond.
        int difference = (int) (targetAngle - currentAngle);
        // turn the short way round
        if (Math.abs(difference) > 180) {
            difference = (difference > 0) ? (difference - 360) : (difference + 360);
        }
        speed = difference / TIME;
        if (Math.abs(speed) > 180) {
            speed = (speed > 0) ? (speed - 360) : (speed + 360);
        }
        // A new thread is created only when none exists; otherwise the waiting thread is woken and
        // picks up the new speed and target.
        if (thread == null) {
            thread = new Thread(this, "ymm-map-rotator");
            Thread t = thread;
            while (t!=null && t.isAlive()) {
                Thread.yield();
            }
            thread.start();
        } else {
            this.notifyAll();
        }
    }

    public float getAngle() {
        // Truncates toward zero, so 12.9 is returned as 12.0.
        return (int) currentAngle;
    }

    public int getIntAngle() {
        return roundedAngle;
    }

    public synchronized void updateIntAngle() {
        // Every conversion method reads this snapshot, so conversions keep using the previous
        // angle until this is called again.
        roundedAngle = Math.round(currentAngle);
    }

    public synchronized void setPivot(LongPoint lPoint) {
        pivot = lPoint;
    }

    public ScreenPoint getScreenPivot() {
        PointF point = controller.getTiledSurface().geoToScreen(pivot);
        return new ScreenPoint(point.x, point.y);
    }

    public synchronized void setLocked(boolean newLocked) {
        if (locked != newLocked) {
            locked = newLocked;
            // Unlocking restarts the animation only when ready and not already at the target.
            if (!locked && ready && currentAngle != targetAngle) {
                startRotation();
            }
        }
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    synchronized public void run() {
        while (running) {
            // The integer part of the angle is checked against the target, so steps stop once
            // within one degree; the angle is then set to the target below.
            while (running && speed != 0 && ((int) currentAngle) != targetAngle) {
                MapModel mapModel = controller.getMapModel();
                // While ready, a model that blocks rotation or needs a pivot change stops
                // stepping, and the thread then waits until woken again.
                if ((mapModel.isBlockRotate() || (mapModel.isNeedChangePivot()))
                        && ready) {
                    break;
                }
                long curTime = System.currentTimeMillis();
                long delta = curTime - lastTime;
                lastTime = System.currentTimeMillis();
                elapsed += delta;
                // Once 600 ms of steps have passed, the angle jumps to the target even if the
                // stepping fell short.
                if (elapsed > TIME) {
                    setAngle(targetAngle);
                    controller.notifyRepaint();
                    break;
                }
                // Example: speed 0.033 with a 40 ms delta moves about 1.3 degrees in one step.
                currentAngle += speed * delta;

                controller.notifyRepaint();
                try {
                    wait(40);
                } catch (Exception e) {
                }
            }
            // Within one degree the fraction left over is dropped, so the angle reaches the target.
            if (((int) currentAngle) == targetAngle && currentAngle != targetAngle) {
                setAngle(targetAngle);
                controller.notifyRepaint();
            }
            // After stop clears running, the thread skips the wait and exits, and thread becomes
            // null so the next startRotation creates a new one.
            if (running)
            try {
                wait();
            } catch (Exception e) {
            }
        }
        thread = null;
    }

    public MapRotator(MapController controller) {
        this.controller = controller;
        start();
    }

    synchronized public void start() {
        running = true;
    }

    /**
     * Returns the rotator thread to the caller; it is null when no thread exists.
     */
    synchronized public Thread stop() {
        running = false;
        notifyAll();
        return thread;
    }

    /**
     * Scratch array for Matrix.mapPoints, which works on a float array.
     */
    private static float[] tmpPoint = new float[2];

    /**
     * First undoes the rotation around the screen pivot, then applies the model's inverse
     * perspective matrix if rotating with perspective on.
     */
    public synchronized PointF toMapPoint(float fx, float fy) {
        PointF rPoint = unrotateOnScreen(fx, fy);
        MapModel mapModel = controller.getMapModel();
        if (isRotating()) {
            if (mapModel.getPerspective()) {
                tmpPoint[0] = rPoint.x;
                tmpPoint[1] = rPoint.y;
                mapModel.getMatrixPerspBack().mapPoints(tmpPoint);
                rPoint.x = tmpPoint[0];
                rPoint.y = tmpPoint[1];
            }
        }
        return rPoint;
    }

    public synchronized PointF unrotateOnScreen(float fx, float fy) {
        ScreenPoint sPivot = getScreenPivot();
        // The negative angle turns the point back, undoing the rotation.
        return rotatePointAroundPivot(fx, fy, sPivot.getX(), sPivot.getY(), -roundedAngle);
    }

    public synchronized PointF rotatePointAround(float fx, float fy, float px, float py) {
        return rotatePointAroundPivot(fx, fy, px, py, roundedAngle);
    }

    public synchronized PointF rotateAroundPivot(float fx, float fy) {
        // The pivot is used here as stored, without converting it to screen coordinates.
        return rotatePointAroundPivot(fx, fy, pivot.x, pivot.y, roundedAngle);
    }

    public synchronized PointF unrotateAroundPivot(float fx, float fy) {
        return rotatePointAroundPivot(fx, fy, pivot.x, pivot.y, -roundedAngle);
    }

    private static PointF rotatePointAroundPivot(float fx, float fy, float px, float py, float inputAngle) {
        // Angles whose integer part is 0, meaning anything strictly between -1 and 1, return an
        // unchanged copy.
        if ((int) inputAngle == 0) {
            return new PointF(fx, fy);
        }
        double angle = Math.toRadians(inputAngle);
        // Translates the pivot to the origin, rotates, and translates back; for example, at 90
        // degrees the point (1,0) around (0,0) becomes (0,1).
        float x = (float) (fx * Math.cos(angle) - fy * Math.sin(angle)
            - px * (Math.cos(angle) - 1) + py * Math.sin(angle));
        float y = (float) (fx * Math.sin(angle) + fy * Math.cos(angle) - py * (Math.cos(angle) - 1) - px * Math.sin(angle));
        return new PointF(x, y);
    }

    public synchronized PointF rotateByAngle(float fx, float fy) {
        return rotateByGivenAngle(fx, fy, roundedAngle);
    }

    private synchronized PointF rotateByGivenAngle(float fx, float fy, float inputAngle) {
        if ((int) inputAngle == 0) {
            return new PointF(fx, fy);
        }
        double angle = Math.toRadians(inputAngle);
        // Rotation about the origin, with no pivot offset.
        float x = (float) (fx * Math.cos(angle) - fy * Math.sin(angle));
        float y = (float) (fx * Math.sin(angle) + fy * Math.cos(angle));
        return new PointF(x, y);
    }
}
