package unnamed;

import android.graphics.PointF;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Анимация поворота карты.
 * Осуществляет переход в заданный угол за 600 миллисекунд.
 */
public class MapRotator implements Runnable {
    /**
     * Текущий угол поворота.
     */
    private volatile float angle;

    /**
     * Угол, на который в данный момент 
     * должна быть повернута карта.
     */
    private int roundedAngle;
    
    /**
     * Конечный угол анимации
     */
    private int targetAngle;
    
    /**
     * Угловая скорость
     */
    private float angularSpeed;
    
    /**
     * Последний момент отрисовки кадра
     */
    private long lastFrameTime;
    
    /**
     * Реально прошедшее время. Обнуляется в начале анимации.
     */
    private int elapsed;
    
    /**
     * Центр поворота в координатах карты.
     */
    private Point pivot = new Point(0, 0);
    
    /**
     * Разрешено ли вращение карты.
     */
    private boolean active;
    
    /**
     * Блокировка поворота. Пока true,
     * анимация к новому конечному углу не запускается.
     */
    private boolean blocked;
    
    /**
     * MapController, которому принадлежит 
     * данный MapRotator
     */
    private MapController mapController;
    
    /**
     * Флаг работы потока анимации.
     */
    private volatile boolean running;
    
    /**
     * Сам поток.
     */
    private Thread thread;
    
    /**
     * Shared by all instances. unprojectPoint fills it because Matrix.mapPoints works on a float
     * array in place.
     */
    private static float[] tmpPoints = new float[2];
    
    /**
     * Конструктор
     * @param controller Controller карты
     */
    public MapRotator(MapController controller) {
        this.mapController = controller;
        // Only sets running. The animation thread is created on the first startAnimation.
        this.start();
    }
    
    /**
     * Установка режима вращения карты.
     * Режим по умолчанию - вращение запрещено.
     * Сбрасывает угол поворота карты на ноль, 
     * когда режим отключается.
     * @param active true, если вращение разрешено
     */
    public void setActive(boolean active) {
        if(this.active != active) {
            this.active = active;
            // Turning rotation off animates back to 0. Turning it on restarts toward the current
            // target.
            if(!this.active) {
                targetAngle = 0;
            }
            startAnimation();
        }
    }
    
    /**
     * Проверка, разрешено ли вращение или повернута ли карта
     * @return true, если вращение разрешено или угол не нулевой
     */
    public boolean isAnimating() {
        // True while rotation is allowed, and also while it is off but the angle has not yet
        // returned to 0.
        return !this.active && this.angle != 0 ? true : this.active;
    }
    
    /**
     * Установка конечного угла анимации
     * @param targetAngle конечный угол
     */
    public void setTargetAngle(float targetAngle) {
        this.targetAngle = Math.round(targetAngle);
        // While blocked or inactive the target is only stored, and setBlocked(false) picks it up
        // later.
        if(!blocked && active) {
            startAnimation();
        }
    }
    
    /**
     * Установка текущего угла анимации
     * @param angle текущий угол
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }
    
    /**
     * Запуск анимации поворота к конечному углу.
     * Запускает поток анимации либо будит уже запущенный.
     */
    private synchronized void startAnimation() {
        lastFrameTime = System.currentTimeMillis();
        elapsed = 0;
        // Takes the shorter way round. Example: angle 10 and target 350 give 340, wrapped to -20,
        // so the speed is -20/600 degrees per ms.
        int deltaAngle = (int) (this.targetAngle - this.angle);
        int da = 360;
        if(Math.abs(deltaAngle) > da / 2) {
            deltaAngle = deltaAngle > 0 ? deltaAngle - da : deltaAngle + da;
        }
        angularSpeed = deltaAngle / 600f;
        if(Math.abs(angularSpeed) > 180f) {
            angularSpeed = angularSpeed > 0 ? angularSpeed - 360f : angularSpeed + 360f;
        }
        // A new thread is made when none exists; otherwise the waiting run loop is woken.
        if(thread == null) {
            thread = new Thread(this, "ymm-map-rotator");
            while(thread != null && thread.isAlive()) {
                Thread.yield();
            }
            thread.start();
        } else {
            notifyAll();
        }
    }
    
    /**
     * Возвращает текущий угол поворота
     * @return текущий угол
     */
    public float getAngle() {
        // Truncates toward zero: 12.7 becomes 12 and -12.7 becomes -12.
        return (int) angle;
    }
    
    /**
     * Возвращает угол, на который в данный момент должна быть повернута карта
     * @return требуемый угол вращения
     */
    public int getRoundedAngle() {
        return roundedAngle;
    }
    
    /**
     * Метод, обновляющий округленный угол.
     */
    public synchronized void updateRoundedAngle() {
        // The rotate helpers use roundedAngle, so they see the angle only as of the last call
        // here. Example: 12.5 rounds to 13.
        roundedAngle = Math.round(angle);
    }
    
    /**
     * Установка центра поворота
     * @param pivot точка вращения
     */
    public synchronized void setPivot(Point pivot) {
        this.pivot = pivot;
    }
    
    /**
     * Текущий центр поворота
     * @return текущий центр поворота
     */
    public ScreenPoint getPivotScreenPoint() {
        PointF point = mapController.getTiledSurface().toScreenPoint(this.pivot);
        return new ScreenPoint(point.x, point.y);
    }
    
    /**
     * Установка/снятие блока поворота
     * @param blocked true, если поворот заблокирован
     */
    public synchronized void setBlocked(boolean blocked) {
        if(this.blocked != blocked) {
            this.blocked = blocked;
            if(!this.blocked && active) {
                // Unblocking resumes the animation only if the angle still differs from the
                // target.
                if(angle != targetAngle) {
                    startAnimation();
                }
            }
        }
    }
    
    /**
     * Проверка наличия блока поворота карты
     * @return true, если поворот карты запрещен
     */
    public boolean isBlocked() {
        return blocked;
    }
    
    public synchronized void run() {
        while(running) {
            // Each step adds angularSpeed times the real time since the previous frame, then waits
            // up to 40 ms. Once 600 ms have passed the angle snaps to targetAngle.
            while (running && angularSpeed != 0f && (int) angle != targetAngle) {
                MapModel mapModel = mapController.getMapModel();
                // While active, a model that blocks rotation or needs a pivot change halts the
                // steps until the next notify.
                if((mapModel.isBlockRotate()
                        || mapModel.isNeedChangePivot())
                        && active) {
                    break;
                }
                long frameTime = System.currentTimeMillis();
                long t = frameTime - lastFrameTime;
                
                lastFrameTime = frameTime;
                elapsed += t;
                
                if(elapsed > 600f) {
                    setAngle(targetAngle);
                    mapController.notifyRepaint();
                    break;
                } else {
                    
                    setAngle(angle + (angularSpeed * t));
                    mapController.notifyRepaint();
                    
                    try {
                        wait(40);
                    } catch (Exception e) {
                        
                    }
                }
            }
            // Sleeps until startAnimation or stop calls notifyAll.
            if(running) {
                try {
                    wait();
                } catch (Exception e) {
                }
            }
        }
        // Clearing thread lets the next startAnimation create a fresh one.
        thread = null;
    }
    
    public synchronized void start() {
        running = true;
    }
    
    public synchronized Thread stop() {
        // Returns the thread, possibly null, so the caller can wait for it to end.
        running = false;
        notifyAll();
        return thread;
    }
    
    public synchronized PointF unprojectPoint(float x, float y) {
        PointF ret = unrotatePoint(x, y);
        MapModel mm = mapController.getMapModel();
        // The perspective inverse is applied after unrotating, and only while isAnimating is true.
        if(isAnimating() && mm.getPerspective()) {
            tmpPoints[0] = ret.x;
            tmpPoints[1] = ret.y;
            mm.getMatrixPerspBack().mapPoints(tmpPoints);
            ret.x = tmpPoints[0];
            ret.y = tmpPoints[1];
        }
        return ret; 
    }
    
    /**
     * Unrotate point around the pivot screen point by -roundedAngle
     */
    public synchronized PointF unrotatePoint(float pointX, float pointY) {
        ScreenPoint pivotPoint = getPivotScreenPoint();
        return rotateAround(pointX, pointY, pivotPoint.getX(), pivotPoint.getY(), -roundedAngle);
    }
    
    public synchronized PointF rotatePoint(float pointX, float pointY, float originX, float originY) {
        return rotateAround(pointX, pointY, originX, originY, roundedAngle);
    }
    
    /**
     * Rotate point around pivot to angle roundedAngle
     */
    public synchronized PointF rotateAroundPivot(float pointX, float pointY) {
        return rotateAround(pointX, pointY, pivot.x, pivot.y, roundedAngle);
    }
    
    /**
     * Reverse rotate point around pivot to angle roundedAngle
     */
    public synchronized PointF unrotateAroundPivot(float pointX, float pointY) {
        return rotateAround(pointX, pointY, pivot.x, pivot.y, -roundedAngle);
    }
    
    /**
     * Rotate point around centerX, centerY to angle
     */
    private static PointF rotateAround(float pointX, float pointY, float centerX, float centerY, float angle) {
        // Equals center + R(angle)·(point − center). Angles under one degree in size leave the
        // point unchanged. Example: (1,0) about (0,0) by 90 gives (0,1).
        if((int) angle != 0) {
            double rad = Math.toRadians(angle);
            float _x = (float) (pointX * Math.cos(rad) - pointY * Math.sin(rad) - centerX * (Math.cos(rad) - 1) + centerY * Math.sin(rad));
            float _y = (float) (pointX * Math.sin(rad) + pointY * Math.cos(rad) - centerY * (Math.cos(rad) - 1) - centerX * Math.sin(rad));
            return new PointF(_x,_y);
        } else {
            return new PointF(pointX, pointY);
        }
    }
    
    /**
     * Rotate vector at origin to angle
     * @return rotated vector
     */
    public synchronized PointF rotateAroundOrigin(float vectorX, float vectorY) {
        return rotateVector(vectorX, vectorY, roundedAngle);
    }
    
    /**
     * Rotate vector at origin to angle
     * @return rotated vector
     */
    private synchronized PointF rotateVector(float vectorX, float vectorY, float angle) {
        // Same rotation as rotateAround, but about the origin.
        if((int) angle != 0) {
            double rad = Math.toRadians(angle);
            float _x = (float) ((vectorX * Math.cos(rad) - vectorY * Math.sin(rad)));
            float _y = (float) ((vectorX * Math.sin(rad) + vectorY * Math.cos(rad)));

            return new PointF(_x, _y);
        } else {
            return new PointF(vectorX, vectorY);
        }
    }
}
