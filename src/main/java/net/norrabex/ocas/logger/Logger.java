package net.norrabex.ocas.logger;

import java.util.logging.Level;

/** An OCAS logger: hands each message on to java.util.logging under its name. */
public class Logger {

  private java.util.logging.Logger logger;

  /**
   * Package-private, so other packages get loggers only through LoggerService.
   */
  Logger(String name){
    this.logger=java.util.logging.Logger.getLogger(name);
  }

  /**
   * Logged at FINE, below the default INFO level.
   */
  public void debug(String msg){
    logger.log(Level.FINE,msg);
  }
  public void info(String msg){
    logger.log(Level.INFO,msg);
  }
  public void error(String msg){
    logger.log(Level.SEVERE,msg);
  }
}
