/*
 * Exports data from a MISP server as XML. main parses the command line with LorsaToOptionAnalyzer,
 * opens the schema file, then builds a LorsaTo and calls run. run picks a direct or HTTP client
 * and issues GetCapabilities. It then writes a RegisterFeatureType document describing the chosen
 * features to the schema stream. Next it writes Transaction/Insert documents holding their data,
 * either as one document on the data stream or as one file per feature in a directory. Each output
 * helper writes its opening and closing elements through a buffered PrintWriter, while the server
 * command writes its body straight to the same underlying stream, so flush order decides the
 * element order.
 */
package lorsaTo;

import tellevia.storage_manager.type_definition.ElementName;
import tellevia.util.FatalException;
import tellevia.xml.URI;
import tellevia.xml.UniversalName;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import mispClient.DirectMispClient;
import mispClient.HttpMispClient;
import mispClient.MispClient;
import mispClient.MispCommandException;
import mispClient.commands.DescribeFeatureTypeMispCommand;
import mispClient.commands.GetCapabilitiesMispCommand;
import mispClient.commands.GetFeatureDataOnlyMispCommand;

import util.FilePathConverter;
import util.InputStreamStringBuilder;

public class LorsaTo
{
	/**
	 * Used only as the program name in the help text's usage line.
	 */
	private static final String PROGRAM_NAME = "LorsaTo";

	/**
	 * These defaults seed the analyzer's option values; the HTTP flag, local part and schema file
	 * defaults are also echoed in the help text.
	 */
	private static final String DEFAULT_MISP_HOST = "localhost";
	private static final int DEFAULT_MISP_PORT = 5050;
	private static final boolean DEFAULT_HTTP = false;
	private static final String DEFAULT_HTTP_ADDRESS_LOCAL_PART = "tellevia";
	private static final String DEFAULT_SCHEMA_DUMP_FILE = "schema.xml";

	private String host;
	private int port;
	private boolean http;
	private String httpAddressLocalPart;
	/**
	 * Receives the single Transaction document when featureDumpDir is null; main passes
	 * System.out.
	 */
	private OutputStream dataOutputStream;
	/**
	 * When null, no RegisterFeatureType document is written.
	 */
	private OutputStream schemaOutputStream;
	/**
	 * When non-null, per-feature files in this directory replace dataOutputStream for the feature
	 * data.
	 */
	private String featureDumpDir;
	/**
	 * Null means every feature reported by GetCapabilities.
	 */
	private UniversalName specifiedFeatureName;
	/**
	 * When non-null, the whole file's text is passed as the filter to every GetFeature command;
	 * otherwise the filter is null.
	 */
	private String filterFilePath;
	private boolean debugFlag;

	public LorsaTo(
			String host,
			int port,
			boolean http,
			String httpAddressLocalPart,
			OutputStream dataOutputStream,
			OutputStream schemaOutputStream,
			String featureDumpDir,
			UniversalName specifiedFeatureName,
			String filterFilePath,
			boolean debugFlag)
	{
		this.host = host;
		this.port = port;
		this.http = http;
		this.httpAddressLocalPart = httpAddressLocalPart;
		this.dataOutputStream = dataOutputStream;
		this.schemaOutputStream = schemaOutputStream;
		this.featureDumpDir = featureDumpDir;
		this.specifiedFeatureName = specifiedFeatureName;
		this.filterFilePath = filterFilePath;
		this.debugFlag = debugFlag;
	}

	/**
	 * Command, connection and IO failures print a message and exit the process with status 1
	 * instead of propagating; FatalException is thrown only for an unusable dump directory.
	 */
	public void run() throws FatalException
	{
		try {
			MispClient client;

			if (this.http) {
				client = new HttpMispClient(this.host, this.port,
						this.httpAddressLocalPart);
			} else {
				client = new DirectMispClient(this.host, this.port);
			}

			String filter = null;
			// The filter file is read in full before any command is issued, so an unreadable file
			// ends the run through the IO error branch.
			if (this.filterFilePath != null) {
				filter = (new InputStreamStringBuilder(
						new FileInputStream(this.filterFilePath))).toString();
			}

			GetCapabilitiesMispCommand getCapabilities =
				new GetCapabilitiesMispCommand();
			// GetCapabilities is issued even when a feature was specified, although its list is
			// then unused.
			client.issue(getCapabilities);

			List<ElementName> features;
			if (this.specifiedFeatureName != null) {
				// A single-element list lets the remaining steps treat the specified and
				// all-features cases the same way.
				features = new ArrayList<ElementName>();
				features.add(new ElementName(this.specifiedFeatureName));
			} else {
				features = getCapabilities.getFeatureList();
			}

			if (this.debugFlag) {
				// Debug output goes to standard error so that standard output carries only the XML
				// data.
				System.err.println("=== feature list ===");
				for (ElementName f: features) {
					System.err.println(f);
				}
				System.err.println("====================");
			}

			/* RegisterFeatureType 要素出力 */
			if (this.schemaOutputStream != null) {
				// The schema document is written before any feature data.
				outputRegisterFeatureType(client, this.schemaOutputStream,
						features);
			}

			/* Transaction-Insert 要素出力 */
			if (this.featureDumpDir == null) {
				outputAllFeature(client, this.dataOutputStream, features,
						filter);
			} else {
				File dir = new File(this.featureDumpDir);
				// A missing directory is created along with its parents; an existing path that is
				// not a directory is fatal.
				if (! dir.exists()) {
					if (! dir.mkdirs()) {
						throw new FatalException("Can't create directory [" +
								this.featureDumpDir + "].");
					}
				} else {
					if (! dir.isDirectory()) {
						throw new FatalException("[" + this.featureDumpDir +
								"]" + " is not a directory.");
					}
				}

				for (ElementName f: features) {
					// Progress for each feature is printed on standard error, with " done" added
					// once its file is written.
					System.err.print(f + " ...");
					// The file name is the feature name plus ".misp", passed through
					// FilePathConverter.escapePathString before use as a path component.
					OutputStream file = new FileOutputStream(
							new File(this.featureDumpDir,
								FilePathConverter.escapePathString(
									f.toString() + ".misp")));
					outputFeature(client, file, f, filter);
					file.close();
					System.err.println(" done");
				}
			}
		}
		catch (MispCommandException e) {
			System.err.println("command error: " + e.getMessage());
			System.exit(1);
		}
		catch (ConnectException e) {
			System.err.println("connection error: " + e.getMessage());
			System.exit(1);
		}
		catch (IOException e) {
			System.err.println("IO error: " + e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Writes one Transaction/Insert document holding a single feature's data. Closing the writer
	 * at the end also closes the stream passed in.
	 */
	private static
	void outputFeature(MispClient client,
			OutputStream dataOutputStream,
			ElementName feature,
			String filter)
		throws
			MispCommandException,
			ConnectException,
			IOException
	{
		PrintWriter out = new PrintWriter(
				new BufferedWriter(
					new OutputStreamWriter(dataOutputStream, "UTF-8")));

		out.println(
			"<misp:Transaction xmlns:misp=\"" + URI.MISP + "\">");
		out.println(
			"  <misp:Insert>");
		// The header must be flushed here, because the command writes directly to
		// dataOutputStream; otherwise the buffered header could land after the feature data.
		out.flush();

		client.issue(
				new GetFeatureDataOnlyMispCommand(
					feature, filter, dataOutputStream, "UTF-8"));

		out.println(
			"  </misp:Insert>");
		out.println(
			"</misp:Transaction>");
		out.flush();
		out.close();
	}

	/**
	 * Writes one Transaction/Insert document holding every listed feature's data in list order. An
	 * empty list yields an empty Insert element. Closing the writer at the end also closes
	 * dataOutputStream.
	 */
	private static
	void outputAllFeature(MispClient client,
			OutputStream dataOutputStream,
			List<ElementName> features,
			String filter)
		throws
			MispCommandException,
			ConnectException,
			IOException
	{
		PrintWriter out = new PrintWriter(
				new BufferedWriter(
					new OutputStreamWriter(dataOutputStream, "UTF-8")));

		out.println(
			"<misp:Transaction xmlns:misp=\"" + URI.MISP + "\">");
		out.println(
			"  <misp:Insert>");
		out.flush();

		for (ElementName f: features) {
			client.issue(
					new GetFeatureDataOnlyMispCommand(
						f, filter, dataOutputStream, "UTF-8"));
		}

		out.println(
			"  </misp:Insert>");
		out.println(
			"</misp:Transaction>");
		out.flush();
		out.close();
	}

	/**
	 * Wraps a single DescribeFeatureType command covering all features in a RegisterFeatureType
	 * element. The writer is flushed but not closed, so the stream stays open for main to flush
	 * and close.
	 */
	private static
	void outputRegisterFeatureType(MispClient client,
			OutputStream dataOutputStream,
			List<ElementName> features)
		throws
			MispCommandException,
			ConnectException,
			IOException
	{
		PrintWriter out = new PrintWriter(
				new BufferedWriter(
					new OutputStreamWriter(dataOutputStream, "UTF-8")));

		out.println(
			"<misp:RegisterFeatureType xmlns:misp=\"" + URI.MISP + "\">");
		out.println();
		out.flush();

		DescribeFeatureTypeMispCommand describeFeatureType =
			new DescribeFeatureTypeMispCommand(
					features, dataOutputStream, "UTF-8");
		client.issue(describeFeatureType);

		out.println();
		out.println(
			"</misp:RegisterFeatureType>");
		out.flush();
	}

	/**
	 * Runs four steps: parse options, open the schema file, run the export, then close the schema
	 * stream.
	 */
	public static void main(String args[])
	{
		/*=== (1) コマンド行引数の解釈 ===*/
		LorsaToOptionAnalyzer opt = new LorsaToOptionAnalyzer(
				args, PROGRAM_NAME,
				DEFAULT_MISP_HOST, DEFAULT_MISP_PORT, DEFAULT_HTTP,
				DEFAULT_HTTP_ADDRESS_LOCAL_PART, DEFAULT_SCHEMA_DUMP_FILE);

		// A parse failure prints help to standard error and exits with 1. --help is honored only
		// after the whole command line parses, printing to standard output and exiting with 0.
		if (! opt.analyze()) {
			opt.printHelp(System.err);
			System.exit(1);
		} else if (opt.getHelp()) {
			opt.printHelp(System.out);
			System.exit(0);
		}

		/*=== (2) 出力ストリームオブジェクトの生成 ===*/
		OutputStream schemaOutputStream = null;
		try {
			// The schema file is opened whenever option parsing succeeds, using the default name
			// when no --schema-dump-file is given, so run always receives a non-null schema stream
			// from here.
			schemaOutputStream = new FileOutputStream(opt.getSchemaDumpFile());
		} catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}

		/*=== (3) コマンド実行 ===*/
		LorsaTo lorsaTo = new LorsaTo(
				opt.getHost(), opt.getPort(), opt.getHttp(),
				opt.getHttpAddressLocalPart(), System.out,
				schemaOutputStream, opt.getFeatureDumpDir(),
				opt.getFeatureName(), opt.getFilterFilePath(),
				opt.getDebug());
		try {
			lorsaTo.run();
		} catch (FatalException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}

		/*=== (4) ストリームのクローズ，後処理 ===*/
		try {
			// Reached only when run returns normally, since its error paths exit the process.
			if (schemaOutputStream != null) {
				schemaOutputStream.flush();
				schemaOutputStream.close();
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	/*========================================
	   Option Analyzer Class
	========================================*/
	public static class LorsaToOptionAnalyzer
	{
		/*=== general objects ===*/
		private String args[];
		private String programName;
		private String host;
		private int port;
		private boolean http;
		private String httpAddressLocalPart;
		/**
		 * Null until --feature is parsed, and means all features.
		 */
		private UniversalName featureName = null;
		private String filterFilePath = null;
		private boolean helpFlag = false;
		private boolean debugFlag = false;
		private String schemaDumpFile = null;
		private String featureDumpDir = null;

		/*=== internal use ===*/
		private boolean defaultHttp = false;
		/**
		 * The default* fields keep the constructor's defaults for the help text, since the live
		 * fields may be overwritten by options.
		 */
		private String defaultHttpAddressLocalPart = null;
		private String defaultSchemaDumpFile = null;

		public LorsaToOptionAnalyzer(String args[],
				String programName,
				String defaultMispHost,
				int defaultMispPort,
				boolean defaultHttp,
				String defaultHttpAddressLocalPart,
				String defaultSchemaDumpFile)
		{
			// Cloning keeps later changes to the caller's array from affecting parsing.
			this.args = args.clone();
			this.programName = programName;
			this.host = defaultMispHost;
			this.port = defaultMispPort;
			this.http = defaultHttp;
			this.httpAddressLocalPart = defaultHttpAddressLocalPart;
			this.featureName = null;
			this.filterFilePath = null;
			this.schemaDumpFile = defaultSchemaDumpFile;
			this.featureDumpDir = null;
			this.defaultHttp = defaultHttp;
			this.defaultHttpAddressLocalPart = defaultHttpAddressLocalPart;
			this.defaultSchemaDumpFile = defaultSchemaDumpFile;
		}

		/**
		 * Scans arguments left to right, and a later repeat of an option overrides an earlier one.
		 * numArgs counts the arguments after the current one, and value-taking options advance
		 * index past their values. Example: {"-p", "80"} gives numArgs 1 at index 0, so port
		 * becomes 80 from args[1], index moves to 1 and the loop ends. It returns false on an
		 * unknown option, a missing value or a non-numeric port.
		 */
		public boolean analyze()
		{
			for (int index = 0; index < this.args.length; index += 1) {
				String arg = this.args[index];
				int numArgs = this.args.length - index - 1;

				if (arg.equals("--help")) {
					this.helpFlag = true;
				} else if (arg.equals("--debug")) {
					this.debugFlag = true;
				} else if ((arg.equals("--host")) || (arg.equals("-h"))) {
					if (numArgs < 1) {
						return false;
					}
					this.host = this.args[++index];
				} else if ((arg.equals("--port")) || (arg.equals("-p"))) {
					if (numArgs < 1) {
						return false;
					}
					try {
						// After the pre-increment, index points at the value, so the error message
						// below prints the rejected text.
						this.port = Integer.parseInt(this.args[++index]);
					} catch (NumberFormatException e) {
						System.err.println("invalid port number: " +
								this.args[index]);
						return false;
					}
				} else if ((arg.equals("--http")) || (arg.equals("-H"))) {
					this.http = true;
				} else if ((arg.equals("--http-address-local-part")) ||
						(arg.equals("-L"))) {
					if (numArgs < 1) {
						return false;
					}
					this.httpAddressLocalPart = this.args[++index];
				} else if (arg.equals("--schema-dump-file")) {
					if (numArgs < 1) {
						return false;
					}
					this.schemaDumpFile = this.args[++index];
				} else if (arg.equals("--feature-dump-dir")) {
					if (numArgs < 1) {
						return false;
					}
					this.featureDumpDir = this.args[++index];
				} else if (arg.equals("--feature")) {
					// Needs a namespace and a local name. Example: {"--feature", "ns", "Road"} at
					// index 0 has numArgs 2, builds the name from args[1] and args[2], and sets
					// index to 2 so the loop resumes at 3.
					if (numArgs < 2) {
						return false;
					}
					this.featureName = new UniversalName(
							this.args[index + 1], this.args[index + 2]);
					index += 2;
				} else if (arg.equals("--filter-file")) {
					if (numArgs < 1) {
						return false;
					}
					this.filterFilePath = this.args[index + 1];
					index++;
				} else {
					// Any argument that is not a known option, including a bare positional word,
					// is rejected.
					System.err.println("invalid option: " + arg);
					return false;
				}

			}

			return true;
		}

		/**
		 * Builds the whole usage text first and then prints it. Host and port defaults are not
		 * listed.
		 */
		public void printHelp(OutputStream out)
		{
			String mes = "";
			mes += "Usage: " + this.programName;
			mes += " [--schema-dump-file FILE]";
			mes += " [options]";
			mes += " > DUMP_FILE";
			mes += "\n";
			mes += "Possible options are:\n";
			mes += "      --help\n";
			mes += "      --debug\n";
			mes += "  -h, --host HOST\n";
			mes += "  -p, --port PORT\n";
			mes += "  -H, --http (default: " + this.defaultHttp + ")\n";
			mes += "  -L, --http-address-local-part PATH (default: " +
				this.defaultHttpAddressLocalPart + ")\n";
			mes += "      --schema-dump-file FILE (default: " +
				this.defaultSchemaDumpFile + ")";
			mes += "\n";
			mes += "      --feature-dump-dir DIR " +
				"(default: none, standard output)\n";
			mes += "      --feature NAMESPACE LOCAL_NAME " +
				"(default: all features)\n";
			mes += "      --filter-file FILE\n";

			PrintStream p = new PrintStream(out);
			p.print(mes);
		}

		public boolean getHelp()
		{
			return this.helpFlag;
		}

		public boolean getDebug()
		{
			return this.debugFlag;
		}

		public String getHost()
		{
			return this.host;
		}

		public int getPort()
		{
			return this.port;
		}

		public boolean getHttp()
		{
			return this.http;
		}

		public String getHttpAddressLocalPart()
		{
			return this.httpAddressLocalPart;
		}

		public UniversalName getFeatureName()
		{
			return this.featureName;
		}

		public String getFilterFilePath()
		{
			return this.filterFilePath;
		}

		public String getSchemaDumpFile()
		{
			return this.schemaDumpFile;
		}

		public String getFeatureDumpDir()
		{
			return this.featureDumpDir;
		}
	}
}
