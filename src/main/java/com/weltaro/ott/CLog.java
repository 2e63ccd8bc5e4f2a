/*
 * Wraps android.util.Log behind one switchable tag: each level method (e, w, i, d, v) first checks
 * sDebuggable and, when it is set, writes under the current TAG and hands the same message and
 * throwable to appendLog. Separately, s() gathers lines in a static buffer that hasLogToSend,
 * getSendLog and clearSendLog read and reset, whatever the debug switch says. logInterval keeps
 * per-thread timestamps for coarse timing, and nodeToString turns a DOM node into text for
 * printing.
 */
package com.weltaro.ott;

import android.util.Log;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class CLog {

  /**
   * Shared by every logging call; setTag changes it for all later output from any thread.
   */
  private static String           TAG         = "2tvnowott";
  /**
   * Filled only by s() and replaced wholesale by clearSendLog.
   */
  private static StringBuilder    sLogForSend = new StringBuilder();
  /**
   * When false, every level method and currentMethod do nothing and logInterval returns -1; s()
   * ignores it.
   */
  private static boolean          sDebuggable = true;
  /**
   * Keyed by thread id, so each thread measures its own intervals; concurrent, as several threads
   * call logInterval.
   */
  static ConcurrentHashMap<Long, Long> sIntervals = new ConcurrentHashMap<Long, Long>();
  private static SimpleDateFormat sFormat     = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS | " );

  public static void setTag( String tag ) {
    TAG = tag;
  }

  public static String getTag() {
    return TAG;
  }

  public static void setDebuggale( boolean b ) {
    sDebuggable = b;
  }

  public static void e( String string ) {
    if( sDebuggable ) {
      Log.e( TAG, string );
      appendLog( string );
    }
  }

  /**
   * A null msg is logged as the literal "null"; otherwise a space is added after msg's string
   * form, and the throwable's stack trace follows.
   */
  public static void e( Object msg, Throwable e ) {
    if( sDebuggable ) {
      if( msg == null ) {
        Log.e( TAG, "null", e );
        appendLog( "null", e );
      } else {
        Log.e( TAG, msg + " ", e );
        appendLog( msg.toString(), e );
      }

    }
  }

  public static void w( Object msg ) {
    if( sDebuggable ) {
      if( msg == null ) {
        Log.w( TAG, "null" );
        appendLog( "null" );
      } else {
        Log.w( TAG, msg + " " );
        appendLog( msg.toString() );
      }
    }
  }

  public static void w( Object msg, Throwable e ) {
    if( sDebuggable ) {
      if( msg == null ) {
        Log.w( TAG, "null", e );
        appendLog( "null", e );
      } else {
        Log.w( TAG, msg + " ", e );
        appendLog( msg.toString(), e );
      }
    }
  }

  public static void i( String string ) {
    if( sDebuggable ) {
      Log.i( TAG, string );
      appendLog( string );
    }
  }

  /**
   * Unlike e and w, the null case here hands the null msg itself to appendLog rather than the
   * string "null"; d and v do the same.
   */
  public static void i( Object msg, Throwable e ) {
    if( sDebuggable ) {
      if( msg == null ) {
        Log.i( TAG, "null", e );
        appendLog( msg, e );
      } else {
        Log.i( TAG, msg + " ", e );
        appendLog( msg, e );
      }
    }
  }

  public static void d( Object msg ) {
    if( sDebuggable ) {
      if( msg == null ) {
        Log.d( TAG, "null" );
        appendLog( msg );
      } else {
        Log.d( TAG, msg + " " );
        appendLog( msg );
      }
    }
  }

  public static void d( Object msg, Throwable e ) {
    if( sDebuggable ) {
      if( msg == null ) {
        Log.d( TAG, "null", e );
        appendLog( msg, e );
      } else {
        Log.d( TAG, msg + " ", e );
        appendLog( msg, e );
      }
    }
  }

  public static void v( Object msg ) {
    if( sDebuggable ) {
      if( msg == null ) {
        Log.v( TAG, "null" );
        appendLog( msg );
      } else {
        Log.v( TAG, msg + " " );
        appendLog( msg );
      }
    }
  }

  public static void v( Object msg, Throwable e ) {
    if( sDebuggable ) {
      if( msg == null ) {
        Log.v( TAG, "null", e );
        appendLog( msg, e );
      } else {
        Log.v( TAG, msg + " ", e );
        appendLog( msg, e );
      }
    }
  }

  /**
   * Lines are collected even when logging is off, each ending in a newline, e.g. s(42) appends
   * "42\n".
   */
  public static void s( Object msg ) {
    if( msg == null ) {
      sLogForSend.append( "null\n" );
    } else {
      sLogForSend.append( msg + "\n" );
    }
  }

  /**
   * Index 0 of the new Throwable's trace is this method, so index 1 is the caller whose class and
   * method name are printed at verbose level.
   */
  public static void currentMethod() {
    if( sDebuggable ) {
      Throwable stackTrace = new Throwable();
      Log.v( TAG,
             "==== " + stackTrace.getStackTrace()[1].getClassName() + "#" + stackTrace.getStackTrace()[1].getMethodName()
                 + " ====" );
    }
  }

  /**
   * The first call on a thread only records a start time and returns -1; each later call returns
   * the time since the previous call on that thread and restarts the clock, e.g. calls at 1000 ms
   * and 1250 ms log "name - 250 ms." and return 250.
   */
  public static Long logInterval( String name ) {
    Long result = -1L;
    if( sDebuggable ) {
      Long thread = Thread.currentThread().getId();
      if( sIntervals.containsKey( thread ) ) {
        result  = System.currentTimeMillis() - sIntervals.get( thread );
        Log.d( TAG, name + " - " + result + " ms." );
        // The clock is read again here, so time spent in Log.d is not counted in the next
        // interval.
        sIntervals.put( thread, System.currentTimeMillis() );
        return result;
      } else {
        Log.d( TAG, name + " - Interval start." );
        sIntervals.put( thread, System.currentTimeMillis() );
        return result;
      }
    }
    return result;
  }

  public static boolean hasLogToSend() {
    return sLogForSend.length() > 0;
  }

  public static void clearSendLog() {
    sLogForSend = new StringBuilder();
  }

  public static String getSendLog() {
    return sLogForSend.toString();
  }

  private static void appendLog( Object text ) {
    appendLog( text, null );
  }

  private static void appendLog( Object text, Throwable e ) {
  }

  /**
   * Writes the node with indentation and no XML declaration; if the transform fails, a message
   * goes to standard output and whatever the writer holds, possibly an empty string, is returned.
   */
  public static String nodeToString( Node node ) {
    StringWriter sw = new StringWriter();
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
      t.setOutputProperty( OutputKeys.INDENT, "yes" );
      t.transform( new DOMSource( node ), new StreamResult( sw ) );
    } catch( TransformerException te ) {
      System.out.println( "nodeToString Transformer Exception" );
    }
    return sw.toString();
  }

}
