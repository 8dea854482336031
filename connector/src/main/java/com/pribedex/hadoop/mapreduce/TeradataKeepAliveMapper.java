package com.pribedex.hadoop.mapreduce;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Base Mapper for Teradata.
 * Include a keep-alive thread to reset the map task timeout.
 */
public class TeradataKeepAliveMapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT> extends Mapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {
  /**
   * LOGGER
   */
  private static Log logger = LogFactory.getLog(TeradataKeepAliveMapper.class);

  /**
   * keep alive thread.
   */
  public class KeepAliveThread extends Thread {

    private Context context;
    /**
     * Progress is reported every 3000 ms. This must stay well below the task timeout.
     */
    private final long UPDATE_FREQ = 3000; // 3 sec

    /**
     * Construct a thread to keep-alive the mapper.
     * @param context
     */
    public KeepAliveThread(Context context) {
      super("Teradata Connector Keep-Alive Thread");
      this.context = context;
    }

    @Override
    public void run() {
      // The loop ends when run(Context) interrupts the thread after the map loop and cleanup.
      while (true) {

        // update progress for keep-alive
        context.progress();

        try {
          Thread.sleep(UPDATE_FREQ);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  };

  /**
   * Enable/disable keep-alive thread.
   */
  private boolean startupKeepAliveThread = true;

  /**
   * Set if we need keep-alive thread for the mapper.
   */
  public void setStartupKeepAliveThread(boolean val) {
    // This only has effect if called before run().
    startupKeepAliveThread = val;
  }

  /**
   * Override the run method to support keep-alive thread.
   */
  @Override
  public void run(Context context) throws IOException, InterruptedException {

    setup(context);
    Configuration conf = context.getConfiguration();
    // mapred.task.timeout must be present and numeric, otherwise parseInt throws. A value of 0
    // starts no thread.
    long timeout = Integer.parseInt(conf.get("mapred.task.timeout"));

    KeepAliveThread updateCounterThread = null;
    if (timeout != 0 && startupKeepAliveThread) {
      updateCounterThread = new KeepAliveThread(context);
      // As a daemon, this thread does not keep the task JVM alive after the map loop and cleanup
      // finish.
      updateCounterThread.setDaemon(true);
      updateCounterThread.start();
      logger.info("keep-alive thread started");
    }

    try {
      while (context.nextKeyValue()) {
        map(context.getCurrentKey(), context.getCurrentValue(), context);
      }
      cleanup(context);
    } finally {
      if (updateCounterThread != null) {
        updateCounterThread.interrupt();
      }
    }
  }
}
