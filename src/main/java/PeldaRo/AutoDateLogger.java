/*
 * Keeps a shared registry of named file loggers, each of which appends text to a per-day file
 * under its Path. Every write call builds the path "<Path>\<yyyy\MM\dd>\<FileName>.txt" from the
 * current time, creates missing folders, opens the file in append mode as UTF-8, writes, and
 * closes it again. Nothing is written until Enabled is set to true, since it starts false. Methods
 * starting with D prefix the text with a bracketed millisecond timestamp, and the Line variants
 * end it with a line separator. Any failure is caught and reported at INFO level to the
 * "LoggerError" java.util.logging logger instead of reaching the caller.
 */
package PeldaRo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoDateLogger {
	/**
	 * Registry shared by all callers, keyed by the caller's index string; GetLogger and Create are
	 * the only members that read or fill it.
	 */
	static HashMap<String, AutoDateLogger> logs = new HashMap<String, AutoDateLogger>();
	static final String defaultpath = "C:\\Log\\";
	static final String defaultlog = defaultpath + "DefaultLog";
	static final String fileformat = "%s\\%s.txt";
	/**
	 * Carries no line ending, so the DWrite variants leave the cursor on the same line and the
	 * DWriteLine variants add println themselves.
	 */
	static final String lineformat = "[%s] %s";
	static final ThreadSafeSimpleDateFormat linesdf = new ThreadSafeSimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	/**
	 * Backslashes in this pattern become nested year, month and day folders on Windows, so each
	 * calendar day gets a fresh file.
	 */
	static final ThreadSafeSimpleDateFormat filesdf = new ThreadSafeSimpleDateFormat("yyyy\\MM\\dd");
	public boolean Enabled = false;
	public String FileName, Path;

	private AutoDateLogger(String path, String filename) {
		// A null or empty filename becomes "log" and a null or empty path becomes defaultpath.
		FileName = filename == null || filename.equals("") ? "log" : filename;
		Path = path == null || path.equals("") ? defaultpath : path;
	}

	/**
	 * Returns null when Create has not yet been called for this index.
	 */
	public static AutoDateLogger GetLogger(String index) {
		return logs.containsKey(index) ? logs.get(index) : null;
	}

	public static AutoDateLogger Create(String index, String path, String filename) {
		// An existing logger keeps its Path and Enabled flag; only FileName is replaced, taken as
		// passed without the constructor's defaulting.
		if (logs.containsKey(index)) {
			logs.get(index).FileName = filename;
			return logs.get(index);
		} else {
			AutoDateLogger rst = new AutoDateLogger(path, filename);
			logs.put(index, rst);
			return rst;
		}
	}

	public synchronized void DWrite(String message) {
		if (!Enabled)
			return;
		PrintStream ps = null;
		try {
			File file = new File(Path,
					String.format(fileformat, filesdf.format(Calendar.getInstance().getTime()), FileName));
			// Parent folders must exist before FileOutputStream can create the file, which matters
			// on the first write of each day.
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			// Append mode keeps earlier entries of the same day, and autoflush is on; the stream
			// is closed in finally whatever happens.
			ps = new PrintStream(new FileOutputStream(file, true), true, "utf-8");
			// Gives "[yyyy/MM/dd HH:mm:ss.SSS] message" with no line ending.
			ps.format(lineformat, linesdf.format(Calendar.getInstance().getTime()), message);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, ex.getMessage());
				}
			}
		}

	}

	public synchronized void Write(String message) {
		if (!Enabled)
			return;
		PrintStream ps = null;
		try {
			File file = new File(Path,
					String.format(fileformat, filesdf.format(Calendar.getInstance().getTime()), FileName));
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			ps = new PrintStream(new FileOutputStream(file, true), true, "utf-8");
			// Writes the message exactly as given, with no timestamp and no line ending.
			ps.print(message);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, ex.getMessage());
				}
			}
		}
	}

	public synchronized void DWrite(String message, String... messages) {
		if (!Enabled)
			return;
		PrintStream ps = null;
		try {
			File file = new File(Path,
					String.format(fileformat, filesdf.format(Calendar.getInstance().getTime()), FileName));
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			ps = new PrintStream(new FileOutputStream(file, true), true, "utf-8");
			// Here message is a format string filled from messages, so a literal percent sign must
			// be written as %%; a bad pattern throws an exception, which the catch below logs.
			ps.format(lineformat, linesdf.format(Calendar.getInstance().getTime()), String.format(message, (Object[]) messages));
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, ex.getMessage());
				}
			}
		}
	}

	public synchronized void Write(String message, String... messages) {
		if (!Enabled)
			return;
		PrintStream ps = null;
		try {
			File file = new File(Path,
					String.format(fileformat, filesdf.format(Calendar.getInstance().getTime()), FileName));
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			ps = new PrintStream(new FileOutputStream(file, true), true, "utf-8");
			// Same formatting as the overload above but without the timestamp prefix.
			ps.format(message, (Object[]) messages);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, ex.getMessage());
				}
			}
		}
	}

	public synchronized void DWriteLine(String message) {
		if (!Enabled)
			return;
		PrintStream ps = null;
		try {
			File file = new File(Path,
					String.format(fileformat, filesdf.format(Calendar.getInstance().getTime()), FileName));
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			ps = new PrintStream(new FileOutputStream(file, true), true, "utf-8");
			ps.format(lineformat, linesdf.format(Calendar.getInstance().getTime()), message);
			// Ends the timestamped entry so the next entry starts on its own line.
			ps.println();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, ex.getMessage());
				}
			}
		}

	}

	public synchronized void WriteLine(String message) {
		if (!Enabled)
			return;
		PrintStream ps = null;
		try {
			File file = new File(Path,
					String.format(fileformat, filesdf.format(Calendar.getInstance().getTime()), FileName));
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			ps = new PrintStream(new FileOutputStream(file, true), true, "utf-8");
			ps.println(message);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, ex.getMessage());
				}
			}
		}
	}

	public synchronized void DWriteLine(String message, String... messages) {
		if (!Enabled)
			return;
		PrintStream ps = null;
		try {
			File file = new File(Path,
					String.format(fileformat, filesdf.format(Calendar.getInstance().getTime()), FileName));
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			ps = new PrintStream(new FileOutputStream(file, true), true, "utf-8");
			ps.format(lineformat, linesdf.format(Calendar.getInstance().getTime()), String.format(message, (Object[]) messages));
			ps.println();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, ex.getMessage());
				}
			}
		}
	}

	public synchronized void WriteLine(String message, String... messages) {
		if (!Enabled)
			return;
		PrintStream ps = null;
		try {
			File file = new File(Path,
					String.format(fileformat, filesdf.format(Calendar.getInstance().getTime()), FileName));
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			ps = new PrintStream(new FileOutputStream(file, true), true, "utf-8");
			ps.format(message, (Object[]) messages);
			ps.println();
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, ex.getMessage());
				}
			}
		}
	}

	/**
	 * Holds this logger's lock while calling the synchronized DWriteLine twice, which Java allows
	 * because the lock is reentrant, so no other thread's write can land between the message line
	 * and the stack trace.
	 */
	public synchronized void LogException(Exception e) {
		try {
			DWriteLine("Exception : %s", e.getMessage());
			DWriteLine(Utility.stackTraceToString(e));
		} catch (Exception ex) {
			logger.log(Level.INFO, ex.getMessage());
		}
	}

	/**
	 * Receives the failures of every logger's writes, since those are never passed to the caller.
	 */
	private static final Logger logger = Logger.getLogger("LoggerError");
}
