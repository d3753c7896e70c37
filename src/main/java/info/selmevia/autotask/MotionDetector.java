/*
 * Decides whether the device lies face up or face down from accelerometer z readings, blocking the
 * caller until a verdict or a cutoff. detect creates a one-count latch, startDetection resets the
 * counters and starts a thread that runs its own Looper with this listener registered on it.
 * onSensorChanged runs on that thread and sets phoneFacing, unregistering and releasing the latch
 * after three matching readings, or releases it after fifty events of any kind. detect then stops
 * the thread, and the result is read from phoneFacing, IsResultValid or IsPhoneFaceUp.
 */
package info.selmevia.autotask;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class MotionDetector implements SensorEventListener
{
	/**
	 * Read by callers after detect returns; it stays UNKNOWN when no verdict was reached.
	 */
	public int phoneFacing = MOTION_MODE_FACE_UNKNOWN;
	public static final int MOTION_MODE_FACE_UNKNOWN = 0;
	public static final int MOTION_MODE_FACE_UP = 1;
	public static final int MOTION_MODE_FACE_DOWN = 2;
	private SensorManager sensorManager;
	/**
	 * Set only by detect; the callback checks it for null because prepareSensor is public and can
	 * run without detect.
	 */
	private CountDownLatch latch;

	private int faceUpCount = 0;
	private int faceDownCount = 0;
	/**
	 * Counts every delivered event whatever its z value; reaching 50 releases the latch.
	 */
	private int eventCount = 0;

	private Context context = null;

	private boolean detected = false;

	private Handler handler = null;

	private Thread sensorThread = null;

	/**
	 * prepareSensor starts no new thread while this is true; unregisterSensor sets it back to
	 * false.
	 */
	private boolean running = false;

	public MotionDetector(Context c)
	{
		this.context = c;
	}

	private void startDetection()
	{
		if(context == null)
		{
			return;
		}

		Log.d("autotask", Util.printTimeLng(context, System.currentTimeMillis()));


		initVars();

		prepareSensor();


	}

	public void prepareSensor()
	{
		if(!running)
		{
			try
			{
				// Sensor events are delivered on a separate Looper thread because detect blocks
				// its own thread in latch.await and could not receive callbacks there.
				sensorThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						running = true;
						Looper.prepare();	//Prepares the current thread to be a Looper.
						handler = new Handler();

						sensorManager = (SensorManager) MotionDetector.this.context.getSystemService(Context.SENSOR_SERVICE);
						// Passing this thread's handler makes onSensorChanged run on the sensor
						// thread, not on the thread waiting in detect.
						sensorManager.registerListener(MotionDetector.this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME, handler);

						// loop blocks this thread until stopSensorThread quits the Looper.
						Looper.loop();
					}
				});

				sensorThread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}




	}

	public void initVars()
	{
		phoneFacing = MOTION_MODE_FACE_UNKNOWN;
		faceDownCount = 0;
		faceUpCount = 0;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			float z = event.values[2];

			// Lying flat face up, gravity of about 9.81 m/s² reads along +z, and face down along
			// -z; both bounds are exclusive.
			if(z > 9 && z < 10)
			{
				// Matching readings need not be consecutive: 9.6, 3.0, 9.7, 9.5 reaches three on
				// the fourth event and gives FACE_UP.
				faceUpCount ++;

				if(faceUpCount >= 3)
				{
					phoneFacing = MOTION_MODE_FACE_UP;
					Log.d("autotask", "***** Phone: up:" + faceUpCount);
					Log.d("autotask", Util.printTimeLng(context, System.currentTimeMillis()));

					// The listener is removed from inside its own callback before the latch is
					// released, so no later event changes the verdict.
					unregisterSensor();
					this.detected = true;
					if(latch != null)
					{
						latch.countDown();
					}
				}


			}
			else if (z > -10 && z < -9)
			{
				faceDownCount ++;
				if(faceDownCount >= 3)
				{
					phoneFacing = MOTION_MODE_FACE_DOWN;
					Log.d("autotask", "***** Phone down:" + faceDownCount);
					Log.d("autotask", Util.printTimeLng(context, System.currentTimeMillis()));

					unregisterSensor();
					this.detected = true;
					if(latch != null)
					{
						latch.countDown();
					}
				}


			}

		}

		eventCount ++;
		if(eventCount >= 50)
		{
			if(latch != null)
			{
				latch.countDown();
			}
		}
	}

	public void unregisterSensor()
	{
		if(sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}

		running = false;

	}

	protected void detect()
	{

		try
		{
			try
			{
				sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
				boolean bHasAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;

				if (bHasAccelerometer)
				{
					// Without an accelerometer nothing starts, and detect returns at once with
					// phoneFacing unchanged.
					latch = new CountDownLatch(1);
					startDetection();

					// There is no time limit; the wait ends only on a verdict, the 50-event cutoff
					// or an interrupt.
					latch.await();

					Log.d("autotask", "Latch...");

				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}


		}
		finally
		{
			// Runs even after an interrupt, so the sensor thread and listener never outlive
			// detect.
			stopSensorThread();
		}

		Log.d("autotask", "Latch ok");

	}


	private void stopSensorThread()
	{
		// The listener goes too when no verdict was reached, and quitting the Looper ends the
		// thread, which an interrupt alone does not.
		unregisterSensor();
		if(handler != null)
		{
			handler.getLooper().quit();
		}
		if(sensorThread != null)
		{
			sensorThread.interrupt();
		}
	}

	public boolean IsResultValid()
	{
		// Any verdict counts as valid, face down as well as face up.
		if(phoneFacing == MOTION_MODE_FACE_UNKNOWN)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public boolean IsPhoneFaceUp()
	{
		if(phoneFacing == MOTION_MODE_FACE_UP)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public void waitForTimeout_dummy()
	{
		while(true)
		{
			if(phoneFacing == MOTION_MODE_FACE_UNKNOWN)
			{
			}

			break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}
}
