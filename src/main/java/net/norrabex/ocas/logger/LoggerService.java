package net.norrabex.ocas.logger;

/** The OCAS logging service: gives the Logger for a name. */
public class LoggerService {

  /**
   * Returns a new wrapper on each call; java.util.logging returns the same underlying logger for a
   * name.
   */
  public static Logger getLogger(String name){
    return new Logger(name);
  }
}
