/*
 * Runs each Ant task directly, as Ant would, against archives, folders and input files built in
 * temporary folders. Builds are fetched from an in-process HTTP server that serves the class-wide
 * folder. Tests then check report files, counts and project properties. Later tests cover jar
 * pairing and skipped entries, missing inputs, broken or escaping archives, and refusal of a
 * serialized object of another class.
 */
package com.fenvovel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * each task run as Ant runs it, then the config rules and the error paths
 */
public class CompareToolTest {
	/**
	 * Shared by every test and started once, because the server serves files from this root for
	 * the whole class.
	 */
	@ClassRule
	public static TemporaryFolder served = new TemporaryFolder();
	/**
	 * New for each test; reports written beside the inputs land here.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private static HttpServer server;
	private static String base;
	
	/**
	 * static file server standing in for the build server, on the port the test ComponentURL.properties names
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		Properties config = new Properties();
		config.load(CompareToolTest.class.getResourceAsStream("/config/ComponentURL.properties"));
		// The port comes from the first comma-separated URL of that property, so the URLs the
		// tasks build from the same config reach this server; buildURLTaskSetsTheWarProperties
		// expects URLs that start with base.
		int port = new URL(config.getProperty("login_startup_service").split(",")[0]).getPort();
		base = "http://localhost:" + port + "/";
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			// The request path is resolved under the served root. A missing file gets 404, and an
			// empty body is sent with length -1, which HttpServer treats as no body.
			File f = new File(served.getRoot(), exchange.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}
	
	@AfterClass
	public static void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}
	
	@Test
	public void diffTaskComparesTwoArchivesAndTheJarInside() throws Exception {
		// Two entries are added in all: new.txt at the top and C.class inside foo.jar, which
		// matches addCount 2. old.txt is the only deletion.
		File a = write(tmp.newFile("a.war"), zip("index.html", "one", "old.txt", "gone",
				"WEB-INF/lib/foo.jar", zip("A.class", "a", "B.class", "b")));
		File b = write(tmp.newFile("b.war"), zip("index.html", "two", "new.txt", "new",
				"WEB-INF/lib/foo.jar", zip("A.class", "a", "B.class", "b2", "C.class", "c")));
		
		DiffTask task = diff(a, b);
		
		assertNull(task.exception);
		assertEquals(2, task.addCount);
		assertEquals(1, task.delCount);
		assertEquals(2, task.chgCount);
		String report = read(new File(tmp.getRoot(), "a.war--b.war.txt"));
		// Added entries end in "=:", and entries of a nested jar are indented by three tabs.
		assertTrue(report.contains("\tnew.txt=:"));
		assertTrue(report.contains("\told.txt="));
		assertTrue(report.contains("\tWEB-INF/lib/foo.jar="));
		assertTrue(report.contains("\t\t\tC.class=:"));
		assertTrue(report.contains("\t\t\tB.class="));
		assertTrue(task.chgHtmlSb.toString().contains("~~WEB-INF/lib/foo.jar"));
	}
	
	@Test
	public void diffTaskWritesTheCheckSumListOfOneFile() throws Exception {
		// With no second file, the task writes one name=hash line per entry to a.war.txt.
		File a = write(tmp.newFile("a.war"), zip("index.html", "one", "lib/x.txt", "same"));
		
		DiffTask task = new DiffTask();
		task.setComponentName("app");
		task.setFile1(a);
		task.execute();
		
		assertEquals("index.html=f97c5d29941bfb1b2fdab0874906ab82\nlib/x.txt=51037a4a37730f52c8732586d3aaa316\n",
				read(new File(tmp.getRoot(), "a.war.txt")));
	}
	
	@Test
	public void diffInputTaskComparesMappedFoldersAndFetchedBuilds() throws Exception {
		// Each folder also gets a MapFormat.md5, so the "local" item compares two existing maps.
		File left = mapped(tmp.newFolder("L", "local"), "same.txt", "s", "chg.txt", "1", "old.txt", "o");
		File right = mapped(tmp.newFolder("R", "local"), "same.txt", "s", "chg.txt", "2", "new.txt", "n");
		write(new File(served.getRoot(), "repo/app/1/app-1-deploy.us.war"), zip("index.html", "one", "old.txt", "o"));
		write(new File(served.getRoot(), "repo/app/2/app-2-deploy.us.war"), zip("index.html", "two", "new.txt", "n", "x.txt", "x"));
		File workspace = tmp.newFolder("ws");
		
		DiffInputTask task = new DiffInputTask();
		// The input uses Workspace= and URL= settings, skips lines starting with #, and takes
		// tab-separated rows of name, left and right. "2(second)" is fetched as build 2 and shown
		// with its parenthesised text.
		task.setInputFile(write(tmp.newFile("input.txt"), ("Workspace=" + workspace + "\nURL=" + base + "repo/\n# comment\n"
				+ "gone\t1\t2\nlocal\t" + left + "\t" + right + "\napp\t1\t2(second)\n").getBytes()));
		task.execute();
		
		String summary = read(new File(workspace, "CompareResultSummary.html"));
		// Columns after the name are added, deleted and changed. For local: new.txt, old.txt and
		// chg.txt give 1, 1, 1. For app: new.txt and x.txt are added, old.txt is deleted and
		// index.html changed, giving 2, 1, 1.
		assertTrue(summary.contains("<tr><td>local</td><td>1</td><td>1</td><td>1</td>"));
		assertTrue(summary.contains("<tr><td>app</td><td>2</td><td>1</td><td>1</td><td>1&nbsp;&nbsp;vs&nbsp;&nbsp;2(second)</td></tr>"));
		assertTrue(read(new File(workspace, "CompareResult.html")).contains("~~chg.txt"));
		assertTrue(new File(workspace, "left/local/MapFormat.md5").isFile());
		assertTrue(new File(workspace, "right/app-2-deploy.us.war").isFile());
		//a build the server hasn't: an error row, no file saved, the other items still compared
		assertTrue(summary.contains("<tr><td>gone</td><td colspan=3>"));
		assertFalse(new File(workspace, "left/gone-1-deploy.us.war").exists());
	}
	
	@Test
	public void diffMD5TaskComparesTwoMaps() throws Exception {
		mapped(tmp.newFolder("L"), "same.txt", "s", "chg.txt", "1", "old.txt", "o");
		File right = mapped(tmp.newFolder("R"), "same.txt", "s", "chg.txt", "2", "new.txt", "n");
		
		DiffMD5Task task = new DiffMD5Task();
		// The report is written beside the second map and named after both files joined by "--".
		task.setMd5file1(new File(tmp.getRoot(), "L/MapFormat.md5"));
		task.setMd5file2(new File(right, "MapFormat.md5"));
		task.execute();
		
		String report = read(new File(right, "MapFormat.md5--MapFormat.md5.txt"));
		assertTrue(report.contains("\tnew.txt=:"));
		assertTrue(report.contains("\told.txt="));
		assertTrue(report.contains("\tchg.txt="));
		// Entries whose hashes match do not appear in the report.
		assertFalse(report.contains("same.txt"));
		assertTrue(read(new File(right, "MapFormat.md5--MapFormat.md5CompareResult.html")).contains("~~chg.txt"));
	}
	
	@Test
	public void md5DirTaskMapsAFolderAndTheJarInside() throws Exception {
		File dir = tmp.newFolder("app");
		write(new File(dir, "index.html"), "one".getBytes());
		// A nested archive makes the jar's entries children of its map entry.
		write(new File(dir, "lib/foo-1.0.jar"), zip("A.class", "a"));
		
		MD5DirTask task = new MD5DirTask();
		task.setDir(dir);
		task.execute();
		
		MD5Object map = new DiffMD5Task().unSerialMD5Object(new File(dir, "MapFormat.md5"));
		assertEquals("f97c5d29941bfb1b2fdab0874906ab82", map.getChildren().get("index.html").getMd5Str());
		// The version in the jar name is replaced, so 1.0 becomes _._. This lets builds with
		// different jar versions pair up.
		MD5Object jar = map.getChildren().get("lib/foo-_._.jar");
		assertTrue(jar.isHasChildren());
		assertEquals("0cc175b9c0f1b6a831c399e269772661", jar.getChildren().get("A.class").getMd5Str());
		assertTrue(new File(dir, "MapFormat.md5.html").isFile());
		// No md5temp folder is left beside the mapped folder.
		assertFalse(new File(tmp.getRoot(), "md5temp").exists());
	}
	
	@Test
	public void md5InputTaskMapsFetchedBuilds() throws Exception {
		write(new File(served.getRoot(), "repo/web/7/web-7-deploy.us.war"), zip("index.html", "one",
				"WEB-INF/lib/foo-1.0.jar", zip("A.class", "a")));
		File workspace = tmp.newFolder("ws");
		File resourceFolder = tmp.newFolder("resourceFolder");
		write(new File(resourceFolder, "sub/a.txt"), "a".getBytes());
		
		MD5InputTask task = new MD5InputTask();
		// The third column names a resource folder, mapped as well; "7(first)" fetches build 7.
		task.setInputFile(write(tmp.newFile("input.txt"), ("Workspace=" + workspace + "\nURL=" + base + "repo/\n# comment\nweb\t7(first)\t"
				+ resourceFolder + "\n").getBytes()));
		task.execute();
		
		// The fetched war is mapped in the workspace under its own file name plus .md5.
		MD5Object map = new DiffMD5Task().unSerialMD5Object(new File(workspace, "web-7-deploy.us.war.md5"));
		assertEquals("web-7-deploy.us.war", map.getFullName());
		assertEquals("f97c5d29941bfb1b2fdab0874906ab82", map.getChildren().get("index.html").getMd5Str());
		assertEquals("0cc175b9c0f1b6a831c399e269772661", 
				map.getChildren().get("WEB-INF/lib/foo-_._.jar").getChildren().get("A.class").getMd5Str());
		assertTrue(new File(workspace, "web-7-deploy.us.war.md5.html").isFile());
		// The resource folder's map is written beside the folder, not in the workspace.
		map = new DiffMD5Task().unSerialMD5Object(new File(tmp.getRoot(), "resourceFolder.md5"));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", map.getChildren().get("sub/a.txt").getMd5Str());
	}
	
	@Test
	public void md5SameCheckTaskListsTheDuplicates() throws Exception {
		File dir = tmp.newFolder("dup");
		write(new File(dir, "x.txt"), "same".getBytes());
		write(new File(dir, "sub/y.txt"), "same".getBytes());
		write(new File(dir, "z.txt"), "one".getBytes());
		File workspace = tmp.newFolder("ws");
		
		MD5SameCheckTask task = new MD5SameCheckTask();
		// Rows here hold a name and a folder; no URL is needed.
		task.setInputFile(write(tmp.newFile("input.txt"), ("Workspace=" + workspace + "\n# comment\ndupdir\t" + dir + "\n").getBytes()));
		task.execute();
		
		String html = read(new File(workspace, "MD5SameCheck.html"));
		// Only hashes shared by several files are listed, with the count of files. x.txt and
		// sub/y.txt share one hash, giving 2.
		assertTrue(html.contains("<tr><td>2</td><td>51037a4a37730f52c8732586d3aaa316</td>"));
		// Paths are shown under the workspace by the folder's own name (dup), not by the row name
		// (dupdir).
		assertTrue(html.contains(workspace + "/dup/sub/y.txt<br/>"));
		// z.txt has no twin, so its hash never appears.
		assertFalse(html.contains("f97c5d29941bfb1b2fdab0874906ab82"));
	}
	
	@Test
	public void buildURLTaskSetsTheWarProperties() throws Exception {
		// Build 195's console has a "version=[3.1]" echo line. Build 196's has none.
		write(new File(served.getRoot(), "job/login_startup_service/195/consoleText"), "start\n     [echo] version=[3.1]\nBUILD SUCCESSFUL\n".getBytes());
		write(new File(served.getRoot(), "job/login_startup_service/196/consoleText"), "BUILD FAILED\n".getBytes());
		
		Project project = buildURL("195");
		// The URL is built from base, repo, component, version and a -deploy.us.war file name.
		assertEquals(base + "repo/login_startup_service/3.1/login_startup_service-3.1-deploy.us.war", project.getProperty("warURL"));
		assertEquals("login_startup_service-3.1-deploy.us.war", project.getProperty("warFile"));
		
		//no version in the console text fails the build
		try {
			buildURL("196");
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage().contains("Can't find the version no"));
		}
	}
	
	@Test
	public void diffExactConfPairsVersionedJarsAndSkipsIgnoredEntries() throws Exception {
		File left = tmp.newFolder("left");
		write(new File(left, "META-INF/MANIFEST.MF"), "built 1".getBytes());
		// The jar names differ only in version and are paired as one entry.
		write(new File(left, "lib/foo-1.0.jar"), zip("A.class", "a", "B.class", "b"));
		File right = tmp.newFolder("right");
		write(new File(right, "META-INF/MANIFEST.MF"), "built 2".getBytes());
		write(new File(right, "lib/foo-1.1.jar"), zip("A.class", "a", "B.class", "b2"));
		
		DiffTask task = diff(left, right);
		
		// With jars paired, nothing is added or deleted; one change is counted.
		assertEquals(0, task.addCount);
		assertEquals(0, task.delCount);
		assertEquals(1, task.chgCount);
		String report = read(new File(tmp.getRoot(), "left--right.txt"));
		assertTrue(report.contains("\tlib/foo-_._.jar="));
		assertTrue(report.contains("\t\t\tB.class="));
		// MANIFEST.MF differs in content but is left out of the report.
		assertFalse(report.contains("MANIFEST"));
	}
	
	@Test
	public void diffInputTaskWithoutUrlOrWorkspaceWritesNoReport() throws Exception {
		File workspace = tmp.newFolder("ws");
		DiffInputTask task = new DiffInputTask();
		// Without a URL setting, nothing is written to the workspace.
		task.setInputFile(write(tmp.newFile("nourl.txt"), ("Workspace=" + workspace + "\napp\t1\t2\n").getBytes()));
		task.execute();
		assertEquals(0, workspace.list().length);
		
		File missing = new File(tmp.getRoot(), "missing");
		task = new DiffInputTask();
		// A Workspace that does not exist is not created.
		task.setInputFile(write(tmp.newFile("noworkspace.txt"), ("Workspace=" + missing + "\nURL=" + base + "repo/\napp\t1\t2\n").getBytes()));
		task.execute();
		assertFalse(missing.exists());
	}
	
	@Test
	public void diffTaskReportsMissingFileAndBrokenArchive() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is captured to read the task's message. The finally block restores System.out
		// even if execute throws.
		System.setOut(new PrintStream(out));
		try {
			new DiffTask().execute();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("The first file must be provided."));
		
		// The task records the exception text in its exception field instead of throwing.
		DiffTask task = diff(write(tmp.newFile("broken.war"), "no zip".getBytes()), null);
		assertTrue(task.exception.contains("ZipException"));
		
		// The entry name climbs two levels, out of the extraction folder.
		task = diff(write(new File(tmp.getRoot(), "sub/slip.war"), zip("../../outside.txt", "x")), null);
		assertTrue(task.exception.contains("outside of the output folder"));
		// Nothing is written outside.
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
	}
	
	@Test(expected = InvalidClassException.class)
	public void unSerialMD5ObjectRefusesAnUnexpectedClass() throws Exception {
		File file = tmp.newFile("evil.md5");
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
		// Any serializable class other than the expected one must make reading fail.
		oos.writeObject(new File("x"));
		oos.close();
		
		new DiffMD5Task().unSerialMD5Object(file);
	}
	
	private DiffTask diff(File file1, File file2) {
		DiffTask task = new DiffTask();
		task.setComponentName("app");
		task.setFile1(file1);
		task.setFile2(file2);
		// An empty prefix keeps report names to the two file names, as the assertions expect.
		task.setPrefix("");
		task.execute();
		return task;
	}
	
	private Project buildURL(String buildNo) {
		Project project = new Project();
		BuildURLTask task = new BuildURLTask();
		// The task sets its results as properties of this project, so a project is required.
		task.setProject(project);
		task.setComponentName("login_startup_service");
		task.setBuildNo(buildNo);
		task.setOutputURL("warURL");
		task.setOutputFile("warFile");
		task.execute();
		return project;
	}
	
	/**
	 * files in the folder, then its MapFormat.md5 made by MD5DirTask
	 */
	private static File mapped(File dir, String... entries) throws Exception {
		// Arguments are name, content pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2) {
			write(new File(dir, entries[i]), entries[i + 1].getBytes());
		}
		MD5DirTask task = new MD5DirTask();
		task.setDir(dir);
		task.execute();
		return dir;
	}
	
	/**
	 * zip of name, content pairs: content is a String or the byte[] of a nested archive
	 */
	private static byte[] zip(Object... entries) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		// Arguments are name, content pairs. Any content other than String or byte[] throws
		// ClassCastException. A byte[] lets a jar be nested in a war.
		for (int i = 0; i < entries.length; i += 2) {
			zos.putNextEntry(new ZipEntry((String) entries[i]));
			zos.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes() : (byte[]) entries[i + 1]);
			zos.closeEntry();
		}
		zos.close();
		return bos.toByteArray();
	}
	
	private static File write(File file, byte[] data) throws Exception {
		// Parents are made so names like lib/x.txt work. Files.write replaces files that
		// tmp.newFile already created.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}
	
	private static String read(File file) throws Exception {
		// Platform line separators become "\n" so the assertions hold on any OS. Text is decoded
		// with the default charset.
		return new String(Files.readAllBytes(file.toPath())).replace(System.getProperty("line.separator"), "\n");
	}
}
