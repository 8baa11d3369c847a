/*
 * Presents a file browser on the LCDUI display: a list of storage roots, then folder listings,
 * driven by the commands that reach commandAction. Jobs that touch storage run on one worker
 * thread; workerTask picks the job, run dispatches it, and a non-null worker blocks new jobs. The
 * static fileSystem is a cursor: each operation first points it at a path with changeDirectory and
 * then acts on that path. AppScreens.history stacks the visited folder paths, with baseUrl as the
 * current one. fileMode decides which files are listed and what the open command does, and
 * pendingAction records which form or confirmation an OK, Yes or paste answers.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public final class FileBrowser implements CommandListener, Runnable
{
	static {
		// Makes the same MultiME.classLoaded call with the "cp" tag as staticClinitSuperClone.
		multime.MultiME.classLoaded("cp");
	}

	private Image fileIcon, omsIcon, keyIcon, driveIcon, backIcon;

	/**
	 * The last List a command came from; cancel, No and the info form's OK return to it.
	 */
	private Displayable lastDisplayable;
	/**
	 * Shown by the back command in every fileMode except 1.
	 */
	public Displayable returnScreen;

	/**
	 * Static, so every FileBrowser shares one instance; the constructor replaces it only when
	 * AppScreens.fileApi is 1, 2 or 3.
	 */
	public static FileSystem fileSystem;

	/**
	 * Modes 1 to 8 are handled below; the default 2 lists every file but gets no open command from
	 * addListCommands.
	 */
	public int fileMode = 2;

	private TextField nameField;

	/**
	 * Full source path kept for paste, built as "/" + baseUrl + selected name.
	 */
	private String pendingPath;

	/**
	 * 0 means nothing pending; 1 save page, 4 copy, 5 move, 6 delete, 7 new folder, 8 rename, 9
	 * info, 10 save key. Any nonzero value makes listings offer paste.
	 */
	private int pendingAction;

	private final Command backCommand = new Command(Strings.get(212), Command.BACK, 2);

	private final Command selectCommand = new Command(Strings.get(205), Command.OK, 1);

	/**
	 * Rebuilt by addListCommands on each listing, with a label that depends on fileMode; it stays
	 * null until a mode with an open command is listed.
	 */
	private Command openCommand;

	private final Command copyCommand = new Command(Strings.get(289), Command.SCREEN, 4);

	private final Command moveCommand = new Command(Strings.get(290), Command.SCREEN, 5);

	private final Command pasteCommand = new Command(Strings.get(291), Command.SCREEN, 3);

	private final Command deleteCommand= new Command(Strings.get(239), Command.SCREEN, 6);

	private final Command newFolderCommand = new Command(Strings.get(292), Command.SCREEN, 7);

	private final Command renameCommand = new Command(Strings.get(293), Command.SCREEN, 8);

	private final Command infoCommand = new Command(Strings.get(240), Command.SCREEN, 9);

	private final Command okCommand = new Command(Strings.get(206), Command.SCREEN, 1);

	private final Command cancelCommand = new Command(Strings.get(212), Command.SCREEN, 2);

	/**
	 * Yes and No are added only to the confirmation alert from showConfirm.
	 */
	public final Command yesCommand = new Command(Strings.get(209), Command.BACK, 1);

	public final Command noCommand = new Command(Strings.get(210), Command.BACK, 0);

	/**
	 * Text of the item last selected in a List; folder entries end with "/", and the first entry
	 * is "..".
	 */
	private String selectedName = "";

	private Thread worker;
	/**
	 * Worker job code: 1 list folder, 2 list roots, 3 info, 4 export bookmarks, 5 show bookmarks
	 * from file, 6 save page, 7 open page, 8 save key, 9 load key.
	 */
	private int workerTask = 0;

	private AppScreens app;

	private Image folderIcon;

	/**
	 * Set after an overwrite is confirmed so task 6 writes without asking again; it is cleared on
	 * cancel or No, or when task 6 passes the check.
	 */
	private boolean skipExistCheck = false;

	public FileBrowser(AppScreens app)
	{
		this.app = app;

		// One IOException ends the loads, so every icon after the failing one stays null and its
		// list entries are appended with no image.
		try {
			backIcon = MultiME.createImage("/back.png", "cp");

			fileIcon = MultiME.createImage("/file.png", "cp");
			omsIcon = MultiME.createImage("/oms.png", "cp");
			keyIcon = MultiME.createImage("/key.png", "cp");
			driveIcon = MultiME.createImage("/drive.png", "cp");
			folderIcon = MultiME.createImage("/folder.png", "cp");
		} catch (IOException ex) {}

		// Pick the file system implementation for the platform
		switch(AppScreens.fileApi) {
			case 1:
				setFileSystem(new MotorolaFile());
				break;
			case 2:
				setFileSystem(new SiemensFile());
				break;
			case 3:
				setFileSystem(new JsrFile());
				break;
		}

		pendingAction = 0;
	}

	// Runs the task selected by workerTask on the worker thread
	public final void run()
	{
		switch(workerTask) {
			case 1:
				showDirectory();
				break;
			case 2:
				showRoots();
				// showRoots clears the worker itself before its list is shown; clearing it again
				// below could undo a worker that a drive selection has started since.
				return;
			case 3:
				showInfo(isFile(selectedName));
				break;
			case 4:
				app.ensureBookmarkManager();
				app.bookmarkManager.exportBookmarks();
				break;
			case 5:
				app.ensureBookmarkManager();
				app.bookmarkManager.showBookmarksFromFile(selectedName);
				break;
			case 6: {
				// Saves the page buffer as the typed name plus ".oms" in the current folder, at
				// "/" + baseUrl + name.
				String name = FileUtils.sanitizeName(nameField.getString()) + ".oms";

				fileSystem.changeDirectory("/" + AppScreens.baseUrl + name);

				// An existing file without a prior Yes leads to a question instead of a write; the
				// Yes branch of commandAction reruns this task with skipExistCheck set.
				if(!skipExistCheck && fileSystem.exists()) {
					pendingAction = 1;

					showConfirm(name, Strings.get(330),
							Strings.get(329));

					break;
				} else {
					skipExistCheck = false;
				}

				fileSystem.writeFile(FileUtils.getBufferBytes());

				showDirectory();

				break;
			}
			case 7: {
				// fileSystem is pointed at the chosen page before the view's load is called with
				// the "fromfile" source.
				AppScreens.ready = false;

				fileSystem.changeDirectory("/" + AppScreens.baseUrl + selectedName);

				AppScreens.canvas.view.load("fromfile", false, true, "", null);
				AppScreens.setDisplay(AppScreens.canvas);

				break;
			}
			case 8: {
				if(app.mainMenu != null && app.mainMenu.urlField != null) {
					// Writes the URL field text as bytes into name plus ".key"; without the main
					// menu or its field, nothing is written and the folder is not listed again.
					String name = FileUtils.sanitizeName(nameField.getString()) + ".key";

					fileSystem.changeDirectory("/" + AppScreens.baseUrl + name);
					String keyStr = app.mainMenu.urlField.getString();
					fileSystem.writeFile(keyStr.getBytes());

					showDirectory();
				}

				break;
			}
			case 9: {
				fileSystem.changeDirectory("/" + AppScreens.baseUrl + selectedName);

				byte[] fileContent = fileSystem.readFile();
				// Decodes with the platform default charset, the same one String.getBytes used
				// when task 8 wrote the key.
				String keyStr = new String(fileContent);

				if(app.mainMenu != null && app.mainMenu.urlField != null) {
					app.mainMenu.urlField.setString(keyStr);

					AppScreens.setDisplay(app.mainMenu.messageForm);
				}

				break;
			}
		}

		// Every other task ends by clearing the worker, which re-enables the worker == null guards
		// used to stop overlapping background jobs. A task that throws skips this and leaves the
		// browser refusing new jobs.
		workerTask = 0;
		worker = null;
	}

	/**
	 * The FOREVER timeout keeps the alert up until Yes or No is chosen, and commandAction then
	 * reads pendingAction to learn what is being confirmed.
	 */
	private void showConfirm(String name, String title, String overwrite)
	{
		Alert alert = new Alert(title, overwrite + " " + name, null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(yesCommand);
		alert.addCommand(noCommand);
		alert.setCommandListener(this);

		AppScreens.setDisplay(alert);

		AutoSaver.stop();
	}

	/**
	 * Empty history means no folder has been opened yet, so the roots are listed instead. Does
	 * nothing while a worker runs.
	 */
	public final void startListing()
	{
		AutoSaver.stop();
		if(!AppScreens.history.isEmpty()) {
			if(worker == null) {
				worker = new Thread(this);
				workerTask = 1;
				worker.start();
			}
		} else {
			if(worker == null) {
				worker = new Thread(this);
				workerTask = 2;
				worker.start();
			}
		}
	}

	/**
	 * Synchronized on this like showDirectory, so two listings are never built at the same time.
	 */
	private void showRoots()
	{
		synchronized(this) {
			List list = new List("", List.IMPLICIT);
			list.setSelectCommand(selectCommand);
			list.addCommand(backCommand);
			removeListCommands(list);
			list.setCommandListener(this);

			try {
				String[] roots = fileSystem.listRoots();

				for(int i = 0; i < roots.length; i++) {
					list.append(roots[i], driveIcon);
				}

				list.setTitle(Strings.get(294));
			} catch(Exception e) {
				AppScreens.showAlert(Strings.get(244),
						Strings.get(295));
			}

			// Cleared before the list is shown, so a selection on the roots list can start
			// openSelected at once. run does not clear them again afterwards.
			workerTask = 0;
			worker = null;

			AppScreens.setDisplay(list);
		}
	}

	/**
	 * Choosing a root restarts history with that root alone. Root strings serve as path prefixes,
	 * so root "r/" and folder "a/" give baseUrl "r/a/" and path "/r/a/".
	 */
	private void openSelected(List list)
	{
		if(worker != null) {
			return;
		}

		AppScreens.baseUrl = list.getString(list.getSelectedIndex());
		AppScreens.history.removeAllElements();
		AppScreens.history.addElement(AppScreens.baseUrl);

		worker = new Thread(this);
		workerTask = 1;
		worker.start();
	}

	/**
	 * Builds "..", then the folders in listFiles order, then the files fileMode allows. With mode
	 * 7 and files "a/", "b.key", "c.oms", the list is "..", "a/", "b.key".
	 */
	public final void showDirectory()
	{
		synchronized(this) {
			fileSystem.changeDirectory("/" + AppScreens.baseUrl);

			String[] files = fileSystem.listFiles();
			List list = new List("", List.IMPLICIT);
			list.setSelectCommand(selectCommand);
			addListCommands(list);
			list.addCommand(backCommand);
			list.setCommandListener(this);

			list.append("..", backIcon);

			// A null or empty result still leaves ".." so the user can go up.
			if(files != null && files.length > 0) {
				String[] fileNames = new String[files.length];
				int len = 0;

				// Folders first, files are filtered by mode afterwards
				for(int i = 0; i < files.length; i++) {
					if(!isFile(files[i])) {
						list.append(files[i], folderIcon);
					} else {
						fileNames[len++] = files[i];
					}
				}

				for(int i = 0; i < len; i++) {
					// Modes 1 and 2 list every file; other modes list only their extensions, and a
					// mode outside 1 to 8 lists no files.
					switch(fileMode) {
						case 1:
						case 2:
							if(fileNames[i].toLowerCase().endsWith(".oms")) {
								list.append(fileNames[i], omsIcon);
							} else {
								list.append(fileNames[i], fileIcon);
							}

							break;
						case 3:
						case 4:
							if(fileNames[i].toLowerCase().endsWith(".png") ||
									fileNames[i].toLowerCase().endsWith(".htm")) {
								list.append(fileNames[i], fileIcon);
							}

							break;
						case 5:
						case 6:
							if(fileNames[i].toLowerCase().endsWith(".oms")) {
								list.append(fileNames[i], omsIcon);
							}

							break;
						case 7:
						case 8:
							if(fileNames[i].toLowerCase().endsWith(".key")) {
								list.append(fileNames[i], keyIcon);
							}

							break;
					}
				}
			}

			list.setTitle(AppScreens.baseUrl);

			AppScreens.setDisplay(list);
		}
	}

	/**
	 * Callers reach this only with a non-empty history. History holds each folder's full baseUrl,
	 * so after the last entry is removed the new last entry is the parent; ["r/", "r/a/"] becomes
	 * ["r/"] with baseUrl "r/". An emptied history lists the roots.
	 */
	private void goUp()
	{
		if(worker != null)
			return;

		AppScreens.history.removeElementAt(AppScreens.history.size() - 1);

		if(!AppScreens.history.isEmpty()) {
			AppScreens.baseUrl = AppScreens.history.lastElement().toString();

			worker = new Thread(this);
			workerTask = 1;
			worker.start();
		} else {
			worker = new Thread(this);
			workerTask = 2;
			worker.start();
		}
	}

	/**
	 * The caller has already appended the folder to baseUrl; pushing it here lets goUp return to
	 * the parent.
	 */
	private void enterFolder()
	{
		if(worker == null) {
			AppScreens.history.addElement(AppScreens.baseUrl);

			worker = new Thread(this);
			workerTask = 1;
			worker.start();
		}
	}

	private void addListCommands(List list)
	{
		// Modes 7 and 8 reuse the labels of modes 5 and 6; mode 2 gets no open command.
		switch(fileMode) {
			case 1:
				list.addCommand(openCommand = new Command(Strings.get(296), Command.SCREEN, 3));
				break;
			case 3:
				list.addCommand(openCommand = new Command(Strings.get(297), Command.SCREEN, 3));
				break;
			case 4:
				list.addCommand(openCommand = new Command(Strings.get(298), Command.SCREEN, 3));
				break;
			case 5:
				list.addCommand(openCommand = new Command(Strings.get(299), Command.SCREEN, 3));
				break;
			case 6:
				list.addCommand(openCommand = new Command(Strings.get(300), Command.SCREEN, 3));
				break;
			case 7:
				list.addCommand(openCommand = new Command(Strings.get(299), Command.SCREEN, 3));
				break;
			case 8:
				list.addCommand(openCommand = new Command(Strings.get(300), Command.SCREEN, 3));
				break;
		}

		list.addCommand(newFolderCommand);

		// A copy or move keeps paste on every listing until a paste clears pendingAction.
		if(pendingAction != 0) {
			list.addCommand(pasteCommand);
		}

		list.addCommand(copyCommand);
		list.addCommand(moveCommand);
		list.addCommand(deleteCommand);
		list.addCommand(renameCommand);
		list.addCommand(infoCommand);
	}

	/**
	 * Undoes addListCommands on the given list; removing a command that is not present does
	 * nothing in LCDUI.
	 */
	private void removeListCommands(List list)
	{
		if(openCommand != null) {
			if(fileMode == 1 ||
					fileMode == 3 ||
					fileMode == 4)
				list.removeCommand(openCommand);
		}

		list.removeCommand(newFolderCommand);

		if(pendingAction != 0) {
			list.removeCommand(pasteCommand);
		}

		list.removeCommand(copyCommand);
		list.removeCommand(moveCommand);
		list.removeCommand(deleteCommand);
		list.removeCommand(renameCommand);
		list.removeCommand(infoCommand);
	}

	private void showNewFolderForm()
	{
		Form form = new Form(Strings.get(292));
		// Each form replaces nameField, so the OK handler reads the field of the form built last.
		// Names are capped at 256 characters.
		nameField = new TextField(Strings.get(301), "", 256,
				TextField.ANY);
		form.append(nameField);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);

		AppScreens.setDisplay(form);
	}

	private void showSaveAsForm()
	{
		// Prefills the sanitized title of the page now shown on the canvas.
		String name = FileUtils.sanitizeName(AppScreens.canvas.view.page.getTitle());
		Form form = new Form(Strings.get(247));
		nameField = new TextField(Strings.get(301), name, 256,
				TextField.ANY);
		form.append(nameField);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);

		AppScreens.setDisplay(form);
	}

	private void showRenameForm(String name)
	{
		Form form = new Form(Strings.get(293));
		nameField = new TextField(Strings.get(301), name, 256,
				TextField.ANY);
		form.append(nameField);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);

		AppScreens.setDisplay(form);
	}

	/**
	 * Runs on the worker after commandAction has pointed fileSystem at the item, or at the current
	 * folder for "..". substring(1) drops the leading "/" that callers add.
	 */
	private void showInfo(boolean isFile)
	{
		Form form = new Form(Strings.get(240));
		form.append(new StringItem(Strings.get(303), fileSystem.getPath().substring(1)));

		if(isFile) {
			form.append(new StringItem(Strings.get(258), (fileSystem.getFileSize()) +
					Strings.get(215)));
		} else {
			form.append(new StringItem(Strings.get(258), (fileSystem.getStorageSize(true)) +
					Strings.get(215)));
		}

		form.append(new StringItem(Strings.get(304),
				DownloadScreen.formatDate(fileSystem.getLastModified())));
		form.append(new StringItem(Strings.get(305),
				(fileSystem.getTotalSpace() / 1024L) + Strings.get(216)));
		form.append(new StringItem(Strings.get(306),
				(fileSystem.getFreeSpace() / 1024L) + Strings.get(216)));

		form.addCommand(okCommand);
		form.setCommandListener(this);

		AppScreens.setDisplay(form);
	}

	private void setFileSystem(FileSystem fileSystem)
	{
		FileBrowser.fileSystem = fileSystem;
	}

	public final void commandAction(Command command, Displayable screen)
	{
		if(multime.MultiME.previewCommandAction(this, command, screen)) {
			return;
		}

		List list = null;

		// Only List screens update selectedName; on forms and alerts the earlier choice stays,
		// which rename, delete and overwrite rely on.
		if(screen instanceof List) {
			list = (List)screen;
			lastDisplayable = list;
			selectedName = list.getString(list.getSelectedIndex());
		}

		if(command == selectCommand) {
			// Empty history means the roots list is the screen.
			if(AppScreens.history.size() == 0) {
				openSelected(list);
			} else {
				if(selectedName.equals("..")) {
					goUp();
				} else {
					fileSystem.changeDirectory("/" + AppScreens.baseUrl + selectedName);

					if(!isFile(selectedName) && !selectedName.equals("..")) {
						AppScreens.baseUrl = AppScreens.baseUrl + selectedName;
						enterFolder();
					} else {
						// Only the modes that open a single file route a file selection to
						// openCommand; in modes 1 and 3 selecting a file does nothing. Modes 5 and
						// 7 build a name form inside the recursive call; the others open the file
						// and have no form.
						if((fileMode == 4 &&
								selectedName.endsWith(".htm")) || (fileMode == 6 &&
								selectedName.endsWith(".oms")) || (fileMode == 5 &&
								selectedName.endsWith(".oms")) || (fileMode == 7 &&
								selectedName.endsWith(".key")) || (fileMode == 8 &&
								selectedName.endsWith(".key"))) {
							commandAction(openCommand, screen);

							// Modes 5 and 7 prefill the new form with the name minus its
							// extension, so "news.oms" becomes "news" and saving adds the
							// extension back.
							if(fileMode == 5 || fileMode == 7)
								nameField.setString(selectedName.substring(0, selectedName.lastIndexOf('.')));
						}
					}
				}
			}
		} else if(command == backCommand) {
			if(fileMode == 1) {
				// In mode 1 the download screen receives a null save path; open, below, gives it
				// baseUrl instead.
				app.downloadScreen.setSavePath((String)null);
			} else {
				AppScreens.setDisplay(returnScreen);
			}
		} else if(command == openCommand) {
			if(fileMode == 1) {
				app.downloadScreen.setSavePath(AppScreens.baseUrl);
			} else if(fileMode == 3) {
				if(worker == null) {
					worker = new Thread(this);
					workerTask = 4;
					worker.start();
				}
			} else if(fileMode == 4) {
				if(worker == null) {
					worker = new Thread(this);
					workerTask = 5;
					worker.start();
				}
			} else if(fileMode == 5) {
				// Mode 5 reuses pendingAction 1, so OK starts task 6; mode 7 uses 10, which starts
				// task 8.
				pendingAction = 1;
				showSaveAsForm();
			} else if(fileMode == 6) {
				if(selectedName.endsWith(".oms") && worker == null) {
					worker = new Thread(this);
					workerTask = 7;
					worker.start();
				}
			} else if(fileMode == 7) {
				pendingAction = 10;
				showSaveAsForm();
			} else if(fileMode == 8 && selectedName.endsWith(".key")) {
				if(worker == null) {
					worker = new Thread(this);
					workerTask = 9;
					worker.start();
				}
			}
		} else if(command == newFolderCommand) {
			pendingAction = 7;
			showNewFolderForm();
		} else if(command == renameCommand) {
			pendingAction = 8;
			showRenameForm(selectedName);
		} else if(command == deleteCommand) {
			pendingAction = 6;
			showConfirm(selectedName, Strings.get(213), Strings.get(302));
		} else if(command == copyCommand) {
			// Names ending with "/" are folders, so only files can be copied.
			if(selectedName.endsWith("/")) {
				return;
			}

			pendingAction = 4;
			AppScreens.showAlert("", Strings.get(309));
			pendingPath = "/" + AppScreens.baseUrl + selectedName;
			// Paste is added to the current list at once; later listings add it through
			// addListCommands.
			list.addCommand(pasteCommand);
		} else if(command == moveCommand) {
			pendingAction = 5;
			AppScreens.showAlert("", Strings.get(309));
			pendingPath = "/" + AppScreens.baseUrl + selectedName;
			list.addCommand(pasteCommand);
		} else if(command == pasteCommand) {
			if(pendingAction == 5) {
				// The destination is the current folder plus FileUtils.getFileName of the source
				// path.
				boolean result = fileSystem.moveFile(pendingPath, "/" + AppScreens.baseUrl +
						FileUtils.getFileName(pendingPath));
				if(!result) {
					AppScreens.showAlert(Strings.get(244),
							Strings.get(307));
				}
			} else {
				if(pendingAction == 4) {
					boolean result = fileSystem.copyFile(pendingPath, "/" + AppScreens.baseUrl +
							FileUtils.getFileName(pendingPath));
					if(!result) {
						AppScreens.showAlert(Strings.get(244),
								Strings.get(308));
					}
				}
			}

			// The list is redrawn from storage so the pasted file shows.
			pendingAction = 0;
			list.removeCommand(pasteCommand);

			startListing();
		} else if(command == infoCommand) {
			if(worker == null) {
				// pendingAction 9 makes the info form's OK return to the list without listing it
				// again.
				pendingAction = 9;

				if(selectedName.equals("..")) {
					fileSystem.changeDirectory("/" + AppScreens.baseUrl);
				} else {
					fileSystem.changeDirectory("/" + AppScreens.baseUrl + selectedName);
				}

				worker = new Thread(this);
				workerTask = 3;
				worker.start();
			}
		} else if(command == okCommand) {
			// Dispatches OK by the form it came from, recorded in pendingAction.
			switch(pendingAction) {
				case 1:
					pendingAction = 0;

					if(worker == null) {
						worker = new Thread(this);
						workerTask = 6;
						worker.start();
					}

					// Task 6 lists the folder itself, and may set pendingAction for its overwrite
					// question, which the reset below would undo.
					return;
				case 7: {
					// The "/" marks the name as a folder; with baseUrl "r/" and name "new" the
					// path is "/r/new/", and on success the browser enters "r/new/".
					String name = nameField.getString() + "/";
					fileSystem.changeDirectory("/" + AppScreens.baseUrl + name);

					if(fileSystem.makeDirectory()) {
						AppScreens.baseUrl = AppScreens.baseUrl + name;
						AppScreens.history.addElement(AppScreens.baseUrl);
					}

					break;
				}
				case 8: {
					String name;

					// Platform 1 expects the full path of the new name
					if(AppScreens.fileApi == 1) {
						name = "/" + AppScreens.baseUrl + nameField.getString();
					} else {
						name = nameField.getString();
					}

					// Points at the old name; renameFile then receives the new name, or the full
					// path for platform 1.
					fileSystem.changeDirectory("/" + AppScreens.baseUrl + selectedName);
					fileSystem.renameFile(name);

					break;
				}
				case 9:
					pendingAction = 0;

					// Returns without the listing below, since the info form changed nothing.
					AppScreens.setDisplay(lastDisplayable);

					return;
				case 10:
					pendingAction = 0;

					if(worker == null) {
						worker = new Thread(this);
						workerTask = 8;
						worker.start();
					}

					// startListing below finds the worker busy, so the listing comes from task 8
					// after it writes.
					break;
			}

			// The reset and listing run for new folder and rename, and for any code without a
			// case.
			pendingAction = 0;

			startListing();
		} else if(command == cancelCommand || command == noCommand) {
			// Backing out of a form or alert clears the pending action and any confirmed
			// overwrite.
			pendingAction = 0;

			skipExistCheck = false;

			AppScreens.setDisplay(lastDisplayable);
		} else if(command == yesCommand) {
			// Action 6 comes from deleteCommand's confirmation: it deletes the selected file.
			if(pendingAction == 6) {
				pendingAction = 0;

				fileSystem.changeDirectory("/" + AppScreens.baseUrl + selectedName);
				fileSystem.removeFile();

				startListing();
			} else if(pendingAction == 1) {
				pendingAction = 0;

				skipExistCheck = true;

				worker = null;
				worker = new Thread(this);
				workerTask = 6;
				worker.start();
			}
		}
	}

	/**
	 * Anything except ".." and names ending with "/" or "\" counts as a file, so "docs/" is a
	 * folder and "a.oms" is a file.
	 */
	private boolean isFile(String fileName)
	{
		return !fileName.equals("..") && !fileName.endsWith("/") && !fileName.endsWith("\\");
	}

	public static void staticClinitSuperClone()
	{
		multime.MultiME.classLoaded("cp");
	}

	public static void staticSuperCleaningRoutine()
	{
		// Drops the shared file system; constructing a FileBrowser sets it again for fileApi 1 to
		// 3.
		fileSystem = null;
	}
}
