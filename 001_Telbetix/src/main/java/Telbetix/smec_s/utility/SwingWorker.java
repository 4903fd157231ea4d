package Telbetix.smec_s.utility;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on its own thread after start(); when it returns, finished() runs on the event
 * dispatch thread.
 */
public abstract class SwingWorker
{
  private Object iValue;
  private Thread iThread;

  public abstract Object construct();

  public void finished()
  {
  }

  public SwingWorker()
  {
    iThread = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          setValue(construct());
        }
        finally
        {
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              finished();
            }
          });
        }
      }
    });
  }

  public void start()
  {
    iThread.start();
  }

  private synchronized void setValue(Object aValue)
  {
    iValue = aValue;
  }
}
