/*
 * Finds conda installations and environments by running the conda command through the operating
 * system shell, and remembers each environment's directory in ImageJ preferences. getEnvDirectory
 * first reads the stored preference; when none is stored, it runs "conda env list" through
 * runCondaInstruction, parses the listing and stores the result. The constructor and getPythonPath
 * both build on that lookup, and getPythonPath turns the directory into an interpreter path for
 * the current platform. checkCondaPath probes candidate conda directories with "--version", trying
 * the configured path first and then the standard installation folders. config opens a Swing frame
 * whose panel saves its settings when the window closes.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.panels.CondaConfigPanel;

import ij.IJ;
import ij.Prefs;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

public class CondaInterface
{
	public static final String DEFAULT_CONDA_MAC_PATH = "/opt/miniconda3/condabin";
	/**
	 * Empty on Windows, so runCondaInstruction runs a bare "conda" and the shell finds it through
	 * its own search path.
	 */
	public static final String DEFAULT_CONDA_PC_PATH = "";
	public static final String[] LIST_ENV_CONDA = new String[] { "omnipose", "cellpose", "cellcategory" };
	/**
	 * Installation folder names tried, in this order, under the local application-data directory
	 * by checkCondaPath.
	 */
	public static final String[] LIST_CONDA = new String[] { "miniconda3", "anaconda3" };
	public static final Color COLOR_RED = new Color(255, 153, 153);
	public static final Color COLOR_OK = Color.white;

	public final String name;
	/**
	 * Resolved once at construction, so later preference changes do not affect an existing
	 * instance.
	 */
	public final String envDirPath;

	public CondaInterface()
	{
		this("", null);
	}

	public CondaInterface(String name, String envDirPath)
	{
		this.name = name;
		// A null or empty directory is resolved through the stored preference, falling back to a
		// conda lookup; an unnamed interface has no environment.
		this.envDirPath = envDirPath == null || envDirPath.isEmpty() ? (name.isEmpty() ? "" : getEnvDirectory(this.name)) : envDirPath;
	}

	/**
	 * The directory must exist and be a directory, because listFiles returns null otherwise; only
	 * direct children are deleted, and File.delete leaves non-empty subdirectories in place.
	 */
	public static void clearDirectory(File directory)
	{
		for (File file : directory.listFiles()) {
			file.delete();
		}
	}

	public static String getEnvName(final String name)
	{
		// Capitalises the first letter and lowercases the rest, e.g. "cellPose" -> "Cellpose", so
		// names differing only in case share one preference entry. "" stays "".
		return name.isEmpty() ? name : name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
	}

	public static String getEnvDirectoryFromPref(final String name)
	{
		// An empty result means no entry is stored for this name.
		return Prefs.get("\"MicrobeJ." + getEnvName(name) + ".env", "");
	}

	public static void setEnvDirectoryFromPref(final String name, final String path)
	{
		Prefs.set("\"MicrobeJ." + getEnvName(name) + ".env", path);
	}

	public static String getEnvDirectory(final String name)
	{
		String envDirectory = getEnvDirectoryFromPref(name);
		if (envDirectory.isEmpty()) {
			// A failed lookup stores "" as well, so the next call runs conda again instead of
			// reusing a cached miss.
			envDirectory = getEnvDirectoryFromName(name);
			setEnvDirectoryFromPref(name, envDirectory);
		}

		return envDirectory;
	}

	/**
	 * On Windows the interpreter sits at the environment root, and on macOS or Linux it sits under
	 * bin; for example "/opt/miniconda3/envs/cellpose" gives
	 * "/opt/miniconda3/envs/cellpose/bin/python". Returns "" when no environment is found or the
	 * platform is none of these three.
	 */
	public static String getPythonPath(final String name)
	{
		String envDirectory = getEnvDirectory(name);
		if (!envDirectory.isEmpty()) {
			if (IJ.isWindows()) {
				return envDirectory.endsWith(File.separator) ? envDirectory + "python" : envDirectory + File.separator + "python";
			} else if (IJ.isMacOSX() || IJ.isLinux()) {
				return envDirectory.endsWith(File.separator) ? envDirectory + "bin" + File.separator + "python" : envDirectory + File.separator + "bin" + File.separator + "python";
			}
		}

		return "";
	}

	public static String getDefaultCondaPath()
	{
		String defaultPath = "";
		if (IJ.isMacOSX() || IJ.isLinux()) {
			defaultPath = DEFAULT_CONDA_MAC_PATH;
		} else {
			defaultPath = DEFAULT_CONDA_PC_PATH;
		}

		// A stored "Conda.path" preference overrides the platform default.
		return Prefs.get("MicrobeJ.Conda.path", defaultPath);
	}

	/**
	 * Joins the path to the JVM temporary directory and adds a separator only when one is missing,
	 * so "/tmp/" and "/tmp" both give "/tmp/x" for "x".
	 */
	public static String getEnvTempPath(String relativePath)
	{
		String tempdir = System.getProperty("java.io.tmpdir");
		if (tempdir.endsWith(File.separator)) {
			return tempdir + relativePath;
		} else {
			return tempdir + File.separator + relativePath;
		}
	}

	public static String getUserPath(String relativePath)
	{
		String userHome = System.getProperty("user.home");
		if (userHome.endsWith(File.separator)) {
			return userHome + relativePath;
		} else {
			return userHome + File.separator + relativePath;
		}
	}

	public static String getEnvDirectoryFromName(final String name)
	{
		return getEnvDirectoryFromName(getDefaultCondaPath(), name);
	}

	/**
	 * When conda fails or lists nothing, getEnvDirectories yields an empty array and this returns
	 * "".
	 */
	public static String getEnvDirectoryFromName(final String condaPath, final String name)
	{
		for (String environment : getEnvDirectories(condaPath)) {
			// Lines look like "name   /path/to/env", or "name  *  /path/to/env" for the active
			// environment. The first line starting with the lowercased name wins, so "cellpose"
			// also matches a later "cellpose2" if listed first. Only the text after the first
			// space, without the active mark, is returned.
			if (environment.startsWith(name.toLowerCase())) {
				int index = environment.indexOf(" ");
				if (index >= 0) {
					String path = environment.substring(index).trim();
					return path.startsWith("*") ? path.substring(1).trim() : path;
				} else {
					return environment;
				}
			}
		}

		return "";
	}

	public static String[] runCondaInstruction(final String condaPath, final String instruction) throws Exception
	{
		ProcessBuilder pb = null;
		// A trailing separator is added so "conda" is appended inside the directory; an empty path
		// stays empty and leaves a bare "conda".
		String condaPathCompleted = condaPath.isEmpty() || condaPath.endsWith(File.separator) ? condaPath : condaPath + File.separator;
		// A conda path with a space is quoted as getInstruction quotes any argument.
		String conda = getInstruction(Arrays.asList(condaPathCompleted + "conda")) + " ";
		// The whole command is passed to the shell as one string, so the instruction may contain
		// several words, such as "env list".
		if (IJ.isWindows()) {
			pb = new ProcessBuilder("cmd.exe", "/C", conda + instruction);
		} else if (IJ.isMacOSX() || IJ.isLinux()) {
			pb = new ProcessBuilder("bash", "-c", conda + instruction);
		}

		// On a platform other than these three, pb stays null and the result is an empty array.
		if (pb != null) {
			ArrayList<String> result = null;
			try {
				result = CellposeThresholder.run(pb, true);
			} catch (Exception e) {
				throw e;
			}
			if (result != null) {
				return result.toArray(new String[0]);
			}
		}

		return new String[0];
	}

	public static String[] getEnvDirectories(final String condaPath)
	{
		try {
			// Failures are reported to the user and turned into an empty array, so callers never
			// see the exception.
			return runCondaInstruction(condaPath, "env list");
		} catch (Exception e) {
			RJ.showError("Unable to retrieve Conda Environement directories", e);
		}

		return new String[0];
	}

	public static String getCondaVersion()
	{
		return getCondaVersion(getDefaultCondaPath());
	}

	public static String getCondaVersion(final String condaPath)
	{
		return getCondaVersion(condaPath, true);
	}

	/**
	 * quiet only suppresses status messages; errors are still shown. The first output line
	 * starting with "conda" is read, and for "conda <version>" the text after its first space is
	 * returned.
	 */
	public static String getCondaVersion(final String condaPath, final boolean quiet)
	{
		try {
			if (!quiet) RJ.showStatus("Trying to get Conda version from " + condaPath);
			String[] data = runCondaInstruction(condaPath, "--version");
			for (String line : data) {
				if (line.startsWith("conda")) {
					int index = line.indexOf(" ");
					String version = (index >= 0) ? line.substring(index).trim() : line;
					if (!quiet) RJ.showStatus("Conda version : " + version);
					return version;
				}
			}
			if (!quiet) RJ.showStatus("Unable to retrieve Conda version from " + condaPath);
			return "";
		} catch (Exception e) {
			RJ.showError("Unable to retrieve Conda version", e);
		}
		return "";
	}

	public static String checkCondaPath()
	{
		return checkCondaPath(getDefaultCondaPath(), true);
	}

	/**
	 * Returns the first path whose version probe succeeds, or null when none does. On macOS and
	 * Linux the candidates after condaPath are "/opt/miniconda3/condabin" and then
	 * "/opt/anaconda3/condabin".
	 */
	public static String checkCondaPath(final String condaPath, final boolean quiet)
	{
		if (!getCondaVersion(condaPath, quiet).isEmpty()) return condaPath;
		String condaLocalPath = getLocalAppDataDirectory("");
		if (condaLocalPath != null && !condaLocalPath.isEmpty()) {
			for (String path : LIST_CONDA) {
				String condaBinPath = (condaLocalPath.isEmpty() || condaLocalPath.endsWith(File.separator)) ? condaLocalPath + path : condaLocalPath + File.separator + path;
				condaBinPath += File.separator + "condabin";
				if (!getCondaVersion(condaBinPath, quiet).isEmpty()) {
					return condaBinPath;
				}
			}
		}

		return null;
	}
	
	/**
	 * On Windows, cmd echoes the localAppData variable, and the result counts only when exactly
	 * one output line comes back; any other count or an exception gives null. On macOS and Linux
	 * the base is "/opt/"; on other platforms the result is null.
	 */
	public static String getLocalAppDataDirectory(final String subdirectory)
	{
		String result = null;
		if (IJ.isWindows()) {
			ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/C", "echo %localAppData%");
			ArrayList<String> r = null;
			try {
				r = CellposeThresholder.run(pb, true);
			} catch (Exception e) {
				return result;
			}
			if (r != null && r.size() == 1) {
				result = r.get(0);
				return (subdirectory.isEmpty() || result.isEmpty() || result.endsWith(File.separator)) ? result + subdirectory : result + File.separator + subdirectory;
			}
		} else if (IJ.isMacOSX() || IJ.isLinux()) {
			result = "/opt/";
		}
		
		return (result != null) ? (subdirectory.isEmpty() || result.isEmpty() || result.endsWith(File.separator)) ? result + subdirectory : result + File.separator + subdirectory : null;
	}

	/**
	 * Splits on runs of whitespace; leading whitespace yields an empty first element, as in "  a
	 * b" giving ["", "a", "b"].
	 */
	public static String[] getOptions(final String rawInputText)
	{
		return rawInputText.split("\\s+");
	}

	/**
	 * Trims each item, joins the items with single spaces and wraps any item containing a space in
	 * double quotes; for example ["/my dir/conda", "env"] gives "\"/my dir/conda\" env".
	 */
	public static String getInstruction(final List<String> list)
	{
		final StringBuilder builder = new StringBuilder();
		int counter = 0;
		for (String instruction : list) {
			if (counter > 0) {
				builder.append(" ");
			}
			instruction = instruction.trim();
			if (instruction.contains(" ")) {
				builder.append("\"");
				builder.append(instruction);
				builder.append("\"");
			} else {
				builder.append(instruction);
			}
			counter++;
		}

		return builder.toString();
	}

	public static void config()
	{
		final JFrame frame = new JFrame();
		final CondaConfigPanel panel = new CondaConfigPanel();
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setTitle("Conda Config");
		frame.setResizable(true);
		frame.setVisible(true);
		frame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent winEvt)
				{
					// The panel's settings are stored when the user closes the window.
					panel.store();
				}
			});
	}

}
