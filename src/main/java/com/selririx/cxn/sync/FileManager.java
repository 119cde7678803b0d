package com.selririx.cxn.sync;

import android.content.Context;
import android.util.Log;

import com.selririx.cxn.R;
import com.selririx.cxn.app.db.SiteDynamicDAO;
import com.selririx.cxn.app.db.SiteStaticDAO;
import com.selririx.cxn.app.listeners.Event;
import com.selririx.cxn.app.listeners.Listener;
import com.selririx.cxn.app.pojo.Site;
import com.selririx.mvf.db.DBManager;
import com.selririx.mvf.db.IDataBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * {@code FileManager} class is responsible to manage sync files, create and
 * remove tmp directory
 */
public class FileManager implements Event {

	private static final String TAG = "FileManager";
	public static final String ZIP_FILE_NAME = "mvxml.zip";
	private final String INDEX_FILE = "index.mvxml";
	private final String TEMPLATE_ENGINE_ATR = "templateEngine";
	private final String MUSTACHE_VALUE = "mustache";
	private Site site;
	private Context context;
	private File internalTempDownloadDir;
	private File internalSiteDir;
	private SiteStaticDAO staticDAO;
	private String tempDownloadsPath;
	private String sitePath;
	private String tempDownloads = "TEMP";
	private List<Listener> listeners = new ArrayList<Listener>();
	private boolean cancel;

	public FileManager(Context context, Site site) {
		this.context = context;
		this.site = site;

	}

	/**
	 * Create TEMP directory in internal file storage
	 */
	protected void createTempDir() {
		// getDir creates the directory if it is missing. Both paths end with a separator so file
		// names can be appended directly, and the later methods need these fields, so this must
		// run first.
		this.internalTempDownloadDir = this.context.getDir(this.tempDownloads,
				Context.MODE_PRIVATE);
		this.tempDownloadsPath = internalTempDownloadDir.getAbsolutePath()
				+ File.separator;
		this.internalSiteDir = this.context.getDir(this.site.getSiteCode(),
				Context.MODE_PRIVATE);
		this.sitePath = internalSiteDir.getAbsolutePath() + File.separator;
	}

	/**
	 * 
	 * @return Temp folder path
	 */
	protected String getTempDownloadsPath() {
		return this.tempDownloadsPath;
	}

	/**
	 * 
	 * @return code of the updated site
	 */
	protected String updateXml() {
		// Returns the site code that ends up active after relocation, which may differ from this
		// FileManager's own site.
		return this.relocateFiles();
	}

	/**
	 * Copy file from directory to directory
	 * 
	 * @param fileName
	 *            file name
	 * @param oldLocation
	 *            old file location
	 * @param newLocation
	 *            new file location
	 */
	private void copyFile(String fileName, String oldLocation,
			String newLocation) {
		// Errors are logged, not thrown, so a failed copy can leave a partial or missing
		// destination file without the caller knowing.
		int bytesRead;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(new File(
					oldLocation + File.separator + fileName)), 1024);
			out = new BufferedOutputStream(new FileOutputStream(newLocation
					+ File.separator + fileName), 1024);
			byte[] buffer = new byte[1024];
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d(FileManager.class.getSimpleName(),
					"File " + newLocation + File.separator + fileName
							+ " is not found!!!");
			Log.d(FileManager.class.getSimpleName(),
					"File " + oldLocation + File.separator + fileName
							+ " is not found!!!");
		} catch (IOException e) {
			Log.d(FileManager.class.getSimpleName(),
					"Error in file read. File - " + fileName);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(FileManager.class.getSimpleName(),
							"Error in streams closing");
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.d(FileManager.class.getSimpleName(),
								"Error in streams closing");
					}
				}
			}
		}
	}

	/**
	 * Check synchronic type
	 * 
	 * @return <b>true</b> if a non-empty sync zip exists in the temp folder,
	 *         <b>false</b> otherwise
	 */
	protected boolean checkSyncType() {
		boolean isReSync = false;
		// Relies on createTempDir having set tempDownloadsPath. A zip of zero bytes counts as no
		// re-sync.
		File mvxmlZIP = new File(this.tempDownloadsPath + ZIP_FILE_NAME);
		if ((mvxmlZIP.exists()) && (mvxmlZIP.length() > 0)) {
			isReSync = true;
		}
		return isReSync;
	}

	/**
	 * Remove temp directory from internal file storage
	 */
	protected void removeTempDir() {
		File tmpDir = context.getDir(tempDownloads, Context.MODE_PRIVATE);
		// Only plain files and empty subdirectories go here; File.delete leaves non-empty
		// directories in place.
		for (File file : tmpDir.listFiles()) {
			file.delete();
		}
		tmpDir.delete();
	}

	/**
	 * Method unzip Decompress site package into the temp folder
	 */
	public void unzip() {
		FileInputStream fin = null;
		ZipInputStream zin = null;
		try {
			Log.v("Decompress", "tempDownloadsPath = "
					+ tempDownloadsPath);
			fin = new FileInputStream(tempDownloadsPath + ZIP_FILE_NAME);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			// Cancel is checked before each entry and inside the copy loop, so a cancelled run can
			// leave some entries extracted and the last one cut short.
			while ((!cancel) && (ze = zin.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + ze.getName());
				File destinationFilePath = new File(tempDownloadsPath,
						ze.getName());
				// Entries whose resolved path leaves the temp folder, such as "../x", are skipped
				// rather than written.
				if (!isInsideDir(destinationFilePath, tempDownloadsPath)) {
					Log.w("Decompress", "Skipping entry outside of temp folder: "
							+ ze.getName());
					continue;
				}
				// Parents are created first so nested entries can be opened for writing; a
				// directory entry itself needs nothing more.
				destinationFilePath.getParentFile().mkdirs();
				if (ze.isDirectory()) {
					continue;
				} else {
					int size;
					// Reading zin stops at the end of the current entry. Closing bout and fout
					// does not close zin, and closeEntry moves on to the next entry.
					BufferedInputStream bis = new BufferedInputStream(zin,
							1024);
					FileOutputStream fout = new FileOutputStream(
							destinationFilePath);
					BufferedOutputStream bout = new BufferedOutputStream(
							fout, 1024);
					byte[] buffer = new byte[1024];
					try {
						while ((!cancel) && ((size = bis.read(buffer)) != -1)) {
							bout.write(buffer, 0, size);
						}
						bout.flush();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						zin.closeEntry();
						fout.flush();
						fout.close();
						bout.close();
					}
				}
			}
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
		} finally {
			if (fin != null) {
				try {
					// Closing zin ends its inflater and closes fin as well.
					if (zin != null) {
						zin.close();
					}
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Check that a file lies inside the given directory
	 * 
	 * @param file
	 *            file to check
	 * @param dirPath
	 *            directory path
	 * @return <b>true</b> if the file is located inside the directory
	 */
	private boolean isInsideDir(File file, String dirPath) throws IOException {
		// The trailing separator keeps a sibling such as "TEMPX" from matching "TEMP". Canonical
		// paths resolve ".." and links before comparing.
		String base = new File(dirPath).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Move downloaded site data into the site folder and remove zip file
	 * 
	 * @return code of the updated site
	 */
	private String relocateFiles() {
		SiteDynamicDAO siteDynamicDAO = SiteDynamicDAO.getInstance(context);
		staticDAO = SiteStaticDAO.getInstance(context);
		// Get new site data
		Site updatedSite = siteDynamicDAO.getSite("NEW");
		Log.d("---new site code--", site.getSiteCode());
		Log.d(TAG, "Active site - " + staticDAO.getActiveSiteName()
				+ " Updated site - " + updatedSite.getSiteCode());
		// A different site code means the download becomes its own site folder; the same code
		// means files are replaced inside the current folder.
		if (!staticDAO.getActiveSiteName().equals(updatedSite.getSiteCode())) {
			// If active and new site names are different
			// Create new folder
			Log.d(TAG, "Making new site folder.");
			String dirName = updatedSite.getSiteCode();
			Log.d("---new site code--", dirName);
			File newInternalDir = this.context.getDir(dirName,
					Context.MODE_PRIVATE);
			// rename TMP folder to new
			internalTempDownloadDir.renameTo(newInternalDir);
			// The database is taken from this FileManager's own site folder and moved beside the
			// downloaded files.
			File dbNewSite = new File(this.sitePath + "CXN_SYNC.db");
			File dbUpdatedSite = new File(newInternalDir.getAbsolutePath()
					+ File.separator + "CXN_SYNC.db");
			dbNewSite.renameTo(dbUpdatedSite);
			// Set new site as active.
			String updatedSiteCode = updatedSite.getSiteCode();
			// Add site to the list if it is missing
			List<String> listSites = staticDAO.getSitesNames();
			// Adding only when missing keeps repeated syncs of one code from creating duplicate
			// site records.
			if (!listSites.contains(updatedSiteCode)) {
				staticDAO.addSite(updatedSiteCode,
						newInternalDir.getAbsolutePath());
			}
			staticDAO.setActiveSiteName(updatedSiteCode);
			// The "NEW" placeholder record is dropped once the real site is active.
			staticDAO.deleteSite("NEW");
		} else {
			// Active folder name and new site name are the same. Replace all
			// files in Active folder by this in Temp dir
			if (!checkSyncType()) {
				Log.e(TAG, "Sync allready existing site: replace sql file.");
				clearDir(this.internalTempDownloadDir);
			} else {
				Log.d(TAG,
						"Sync allready existing site: replace all files(with out DB).");
				// Keeps subdirectories and any file whose name contains ".db" anywhere, such as
				// "a.dbx".
				cleanCurrentSiteFolder(this.internalSiteDir);
				File tmpFolder = context.getDir(tempDownloads,
						Context.MODE_PRIVATE);
				// Only top-level files are copied; subfolders in TEMP are not carried over.
				copyFiles(tmpFolder, this.internalSiteDir);
				Log.d(TAG, "Removing TEMP directory.");
				// Empties TEMP but leaves the directory itself, unlike clearDir.
				clearTempDir(tempDownloads);
			}
		}
		// Uses the active site folder from the static DAO, which by now may be the newly activated
		// one.
		removeZipAndSQL();
		return updatedSite.getSiteCode();
	}

	/**
	 * Copy all files in directory
	 * 
	 * @param fileFrom
	 *            copy from
	 * @param fileTo
	 *            copy to
	 */
	private void copyFiles(File fileFrom, File fileTo) {
		File[] files = fileFrom.listFiles();
		for (File f : files) {
			if (!f.isDirectory()) {
				Log.d(FileManager.class.getSimpleName(), "Copying file 111"
						+ fileFrom.getAbsolutePath() + File.separator
						+ f.getName());
				copyFile(f.getName(), fileFrom.getAbsolutePath(),
						fileTo.getAbsolutePath());
			}
		}
	}

	/**
	 * Copy folder recursively
	 * 
	 * @param folder
	 *            folder to copy
	 * @param pathFrom
	 *            source path
	 * @param pathTo
	 *            destination path
	 */
	@SuppressWarnings("unused")
	private void copyFolder(File folder, String pathFrom, String pathTo) {
		File dir = new File(pathTo, folder.getName());
		dir.mkdirs();
		File[] list = folder.listFiles();
		for (File file : list) {
			if (file.isDirectory()) {
				Log.d(FileManager.class.getSimpleName(), "Folder " + pathFrom
						+ File.separator + file.getName());
				copyFolder(file, file.getAbsolutePath(), pathTo + File.separator
						+ file.getName());
			} else {
				Log.d(FileManager.class.getSimpleName(), "Copying file "
						+ pathFrom + File.separator + file.getName());
				copyFile(file.getName(), pathFrom, pathTo);
			}
		}
	}
	
	/**
	 * method cleanes current site folder exept ".db" file 
	 * @param dir site folder
	 */
	private void cleanCurrentSiteFolder(File dir){		
		for (File file : dir.listFiles()) {			
			if((!file.isDirectory())&&(!file.getName().contains(".db"))){					
				file.delete();
			}
		}		
	}

	/**
	 * Create new site record in BD
	 * 
	 * @param db
	 */
	private void initBD(IDataBase db) {
		db.beginTransaction();
		Log.d("---db_open--", "" + db.isOpen());
		try {
			// CREATE TABLES
			db.execSQL("CREATE TABLE IF NOT EXISTS 'site_sync_config' (username TEXT, password TEXT, public_key TEXT, URL_public TEXT, URL_private TEXT, site_code TEXT, session_id TEXT, data_path TEXT, site_purged boolean);");
			// IF NOT EXISTS keeps an index left by an earlier new site from failing the transaction
			// and rolling back the insert below.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS pk_sync_site ON site_sync_config(site_code);");
			// FILL TABLE by site info
			db.execSQL("INSERT INTO site_sync_config (site_code, session_id, site_purged) VALUES ('NEW', 0, 1);");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Recurcively clear all folder and files 
	 * @param dir - directory
	 */
	protected void clearDir(File dir){
		// dir must exist; listFiles returns null for a missing path.
		for(File f: dir.listFiles()){
			if(f.isDirectory()){
				clearDir(f);
			} else {
				f.delete();
			}
		}
		// Deleted after its contents because File.delete does not remove a non-empty directory.
		if(dir.exists()){
			dir.delete();
		}
	}
	
	/**
	 * Delete files in temp dir
	 * @param dirName TEMP dir name
	 */
	private void clearTempDir(String dirName){
		File dir = context.getDir(dirName, Context.MODE_PRIVATE);
		for(File file: dir.listFiles()){
			if(file.isDirectory()){
				clearDir(file);
			} else {
				file.delete();
			}
		}
	}

	/**
	 * Save site data in BD
	 * 
	 * @param site
	 *            site object
	 */
	protected void saveNewSite(Site site) {
		DBManager dbmanager = DBManager.getInstance();
		Log.d("---saveNewSite--", "DBManager.getInstance()");
		IDataBase database = dbmanager.getDataBase();
		database.open();
		initBD(database);
	}

	/**
	 * 
	 * @return version number
	 */
	public String getPackageVersion() {
		String version = null;
		if (site != null && !"NEW".equals(site.getSiteCode())) {
			File dir = context.getDir(site.getSiteCode(), Context.MODE_PRIVATE);
			if (dir != null && dir.exists()) {
				File versionFile = new File(dir.getAbsolutePath()
						+ File.separator + "version.plist");
				if (versionFile.exists() && versionFile.canRead()) {
					Scanner s = null;
					try {
						s = new Scanner(new FileInputStream(versionFile));
						String tmp;
						while (s.hasNextLine() && (tmp = s.nextLine()) != null) {
							if (tmp.contains("string")) {
								// The first line containing "string" wins;
								// "<string>1.2.3</string>" becomes "1.2.3".
								version = tmp.replaceAll("[^0-9.]", "");
								Log.d("plist","version = " + version);
								break;
							}
						}
					} catch (FileNotFoundException e) {
						Log.e(getClass().getSimpleName(), e.toString());
					} finally {
						s.close();
					}
				} else {
					Log.d("plist","no version file exists");
					version = "00.00.0.0";
				}
			}
		} else {
			version = "00.00.0.0";
		}
		return version;
	}

	public void clearZIP() {
		removeZipAndSQL();
	}

	/**
	 * Delete zip file from active site directory
	 */
	private void removeZipAndSQL() {
		staticDAO = SiteStaticDAO.getInstance(context);
		File zip = new File(staticDAO.getActiveSiteDirPath() + File.separator
				+ FileManager.ZIP_FILE_NAME);
		if (zip.exists()) {
			zip.delete();
		} else {
			Log.d(TAG, "File not exists " + zip.getAbsolutePath());
		}
	}

	public String getAppVersion() {
		return context.getResources().getString(R.string.app_version);
	}

	public String getPlatformID() {
		return context.getResources().getString(R.string.platform_id);
	}
	
	/**
	 * Cancel sync process
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public void deleteSiteDir(Site site){
		// getDir creates the folder if absent, so clearDir always has a directory to list.
		File siteDir = context.getDir(site.getSiteCode(), Context.MODE_PRIVATE);
		clearDir(siteDir);
	}

	/**
	 * Create site folder
	 */
	public void setNewSite() {
		// Paths must be set before the database record is written.
		createTempDir();
		saveNewSite(site);
	}

	/**
	 * Check site type
	 * 
	 * @return array of two boolean variables. First: </b>true<b> if site is
	 *         new. Second: </b>true<b> if site template is mustache.
	 */
	public boolean[] isSiteNotOld() {
		boolean[] resultSequence = new boolean[2];
		String templateEngine = null;
		Document doc = null;
		DocumentBuilderFactory.newInstance();
		File index = new File(getTempDownloadsPath(), INDEX_FILE);
		staticDAO = SiteStaticDAO.getInstance(context);
		// True only when the placeholder "NEW" site is active and an index file was downloaded;
		// otherwise both flags stay false.
		resultSequence[0] = "NEW".equals(staticDAO.getActiveSiteName())
				&& index.exists() ? true : false;
		if ((resultSequence[0])) {
			DocumentBuilderFactory factory;
			factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in the downloaded file
			try {
				// If the parser rejects the first feature, the second is not attempted and parsing
				// uses the parser defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				Log.w(TAG, "XML parser does not support disabling external entities");
			}
			try {
				DocumentBuilder db = factory.newDocumentBuilder();
				doc = db.parse(index);
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "Error in parsing index.mvxml file!!!");
			} catch (SAXException e) {
				Log.e(TAG, "Error in parsing index.mvxml file!!!");
			} catch (IOException e) {
				Log.e(TAG, "Error in parsing index.mvxml file!!!");
			}
			if (doc != null) {
				// A missing attribute compares unequal to "mustache", so the second flag is false.
				templateEngine = doc.getDocumentElement().getAttribute(
						TEMPLATE_ENGINE_ATR);
			}
			if (templateEngine != null) {
				resultSequence[1] = MUSTACHE_VALUE.equals(templateEngine) ? true
						: false;
			} else {
				resultSequence[1] = false;
			}
		}
		return resultSequence;
	}

	@Override
	public void addListener(Listener listner) {
		// The same listener registered twice is notified only once.
		if (!listeners.contains(listner)) {
			listeners.add(listner);
		}
	}

	@Override
	public void removeListener(Listener listner) {
	}

	@Override
	public void makeEvent(int messageType, String message) {
		// Listeners are called in registration order on the caller's thread.
		for (Listener l : listeners) {
			l.handleEvent(messageType, message);
		}
	}

}
