/*
 * Runs requests for the controller on a worker thread. It sleeps on lock until notified, then
 * reads actionCode and argument, shows the loading screen and calls the controller's session. Word
 * requests (codes 1, 2, 3 and 8) go through session.search with controller.word. Service and
 * configuration requests (codes 9 to 11) go through searchDefault with controller.pendingInput.
 * The response's messages, key and content decide the next screen, and each AppException code maps
 * to an error form whose retry command is a CommandDispatcher. The chosen screen goes to
 * controller.showNextMessage, which also sees any messages copied onto the controller.
 */
import javax.microedition.lcdui.Displayable;

/**
 * Background worker that waits on a lock and performs the requested action
 * while the UI stays responsive.
 */
public final class ActionThread extends Thread {

	/**
	 * Source of the screens, commands, session, word and pending input used here, and target of
	 * the message fields this thread writes.
	 */
	private ScreenController controller = null;

	/**
	 * Selects the request; set it and argument before notifying lock, since run reads both only
	 * after waking.
	 */
	public int actionCode;
	/**
	 * Text shown on the loading screen while the request runs.
	 */
	public String argument;
	/**
	 * Callers must synchronize on this object and notify it while the thread is waiting; a notify
	 * issued when the thread is not inside wait() is not remembered, so that request never runs.
	 */
	public final Object lock = new Object();

	/**
	 * True while a request is in progress; it is also set again inside the loop to make the same
	 * request run once more.
	 */
	public boolean busy = false;

	public ActionThread(ScreenController controller) {
		this.controller = controller;
	}

	public final void run() {
		ResponseParser response = null;
		Displayable screen = null;

		while (true) {
			synchronized (lock) {
				try {
					// An interrupt is swallowed, so it starts a run of the current actionCode just
					// as a notify would.
					lock.wait();
				} catch (InterruptedException e) {
				}
			}

			busy = true;

			// Each pass shows the loading screen and sends the request again; a pass repeats only
			// when a word search returns nothing to show.
			while (busy) {
				// Set the loading screen
				controller.loadingScreen.setMessage(argument);
				controller.setScreen(controller.loadingScreen);

				busy = false;
				// A failed request shows no messages left from an earlier one.
				response = null;

				try {
					// If the request is a word request
					if (actionCode == 1
							|| actionCode == 2
							|| actionCode == 3
							|| actionCode == 8) {

						try {
							byte searchMode = 0;

							// Maps action codes 1, 2, 3 and 8 to search modes 0 to 3; for example,
							// code 8 searches with mode 3.
							switch (actionCode) {
							case 1:
								searchMode = 0;
								break;

							case 2:
								searchMode = 1;
								break;

							case 3:
								searchMode = 2;
								break;

							case 8:
								searchMode = 3;
								break;
							}

							screen = null;
							response = controller.session.search(
									controller.word, searchMode);
							if (response.messages != null) {
								controller.messages = response.messages;
								controller.messageTypes = response.messageTypes;
							}
							// A response without a key is treated as malformed: code 6 lands in
							// the catch below and shows the parse error form.
							if (response.key == null) {
								throw new AppException((byte) 6);
							} else {
								// Save the key
								MainApp.setDynamicKey(response.key);
								// Writes StoreManager's cached key to RMS.
								StoreManager.saveDynamicKey();

								// If it is a service list, show it
								if (response.services != null) {
									screen = new ArticleList(controller);
									((ArticleList) screen)
											.showItems(
													9,
													Messages.get("shdd.services"),
													response.services,
													controller.cancelCommand);
								} else {
									// If it is a definition screen show the definition screen
									if (response.book != null) {
										try {
											if (response.direction != null)
												MainApp
														.setDirection(response.direction);

											MainApp
													.addHistory(
															controller.word,
															MainApp
																	.getSettings().current,
															controller.wordMode);
										} catch (AppException e) {
											// A failure to record history is only printed, so the
											// article still opens.
											e.printStackTrace();
										}

										controller.articleScreen.openBook(
												response.book, MainApp
														.getSettings(),
												controller.session.localeInfo,
												controller.backCommand,
												controller.translateCommand);
										screen = controller.articleScreen;
										// If it is a list of words
									} else if (response.name != null) {
										screen = new DetailScreen(controller);
										// Show the list of words
										((DetailScreen) screen).show(
												response.keys, response.name,
												controller.backCommand);
									} else if (response.direction != null) {
										// Set the direction and show the word screen
										MainApp.setDirection(response.direction);
										screen = controller.wordScreen;
									} else if (response.messages == null) {
										// Nothing to show: busy stays true, so the inner loop
										// shows the loading screen again and repeats the same
										// search.
										screen = null;
										busy = true;
									} else {
										screen = controller.wordScreen;

										// Do not override the current screen if
										// it
										// is appropriate to continue using it.
										Displayable current = (Displayable) ScreenController.screenStack.peek();
										// If the top of the stack is a search box, book canvas or
										// detail screen, messages are shown over it instead of the
										// word screen.
										if (current instanceof SearchBox|| current instanceof BookCanvas
												|| current instanceof DetailScreen) {
											screen = current;
										}
									}
								}
							}
						} catch (AppException e) {
							// Error codes not listed below leave screen null, so nothing is shown
							// after the catch and the loading screen stays.
							screen = null;

							switch (e.code) {
							// Cancel returns to the screen popped from the stack, or exits the app
							// when the stack is empty.
							case 13:
								// If the user canceled, go back to the
								// previous screen
								if (!ScreenController.screenStack.isEmpty())
									screen = (Displayable) ScreenController.screenStack
											.pop();
								else
									controller.exitApp();
								break;

							case 8:
							case 7:
							case 3:
								// If there is a connection problem, offer the
								// user to retry the connection
								CommandDispatcher retry = new CommandDispatcher(
										controller, 4);
								// The connection retry here uses dispatcher code 4; the service
								// branch's connection retry uses 11.
								screen = new ItemListForm();
								((ItemListForm) screen).setup(null, retry,
										Messages.get("shdd.error"),
										Messages.get("shdd.error.failed_to_connect"),
										Messages.get("shdd.retry"),
										Messages.get("shdd.back"));
								break;

							case 14:
								retry = new CommandDispatcher(controller,
										10);
								screen = new ItemListForm();
								((ItemListForm) screen)
										.setup(null, retry,
												Messages.get("shdd.error"),
												Messages.get("shdd.info.access_denied"),
												Messages.get("shdd.retry"),
												Messages.get("shdd.cancel"));
								break;

							case 4:
								controller.showCriticalError();
								break;

							case 2:
							case 12:
							case 6:
							case 11:
							case 5:
							case 9:
							case 10:
								retry = new CommandDispatcher(controller,
										5);
								screen = new ItemListForm();
								((ItemListForm) screen)
										.setup(null, retry,
												Messages.get("shdd.error"),
												Messages.get("shdd.error.whileparsing"),
												Messages.get("shdd.retry"),
												Messages.get("shdd.back"));
								break;

							case 16:
								retry = new CommandDispatcher(controller,
										5);
								// The invalid-package form gets no retry label, only a back label.
								screen = new ItemListForm();
								((ItemListForm) screen)
										.setup(null, retry,
												Messages.get("shdd.error"),
												Messages.get("shdd.error.invalid_jar"),
												null, Messages.get("shdd.back"));
								break;
							}
						}
					} else {
						switch (actionCode) {
						case 9:
						case 10:
						case 11:
							// Load services
							response = controller.session
									.searchDefault(controller.pendingInput);
							if (response.messages != null) {
								controller.messages = response.messages;
								controller.messageTypes = response.messageTypes;
							}
							if (response.key != null) {
								MainApp.setDynamicKey(response.key);
								StoreManager.saveDynamicKey();
								if (response.services != null) {
									// Unlike the word branch, which always passes 9, the list
									// receives the action code itself: 9, 10 or 11.
									screen = new ArticleList(controller);
									((ArticleList) screen)
											.showItems(
													actionCode,
													Messages.get("shdd.services"),
													response.services,
													controller.cancelCommand);
								} else if (actionCode == 11) {
									// Code 11 with no service list opens the configuration task
									// with the locale serial.
									screen = new ConfigTask(controller);
									((ConfigTask) screen).setup(
											controller.cancelCommand,
											controller.session.localeInfo.serial);
								} else if (actionCode == 9
										|| actionCode == 10) {
									controller.goBack();
								}
							} else {
								// Without a key, the request only returns to the previous screen.
								controller.goBack();
							}

							break;
						}
					}

					// A repeat pending in busy skips the display so the next pass can search
					// again.
					if (screen != null && !busy) {
						controller.showNextMessage(screen);
					}
				} catch (AppException ex) {
					// Reached from the service branch or from showNextMessage; the retry codes
					// here are 10, 11 and 12, against 4, 10 and 5 in the word branch.
					screen = null;

					switch (ex.code) {
					case 14:
						// Offer the user to retry the connection
						CommandDispatcher retry = new CommandDispatcher(
								controller, 10);
						screen = new ItemListForm();
						((ItemListForm) screen).setup(null, retry,
								Messages.get("shdd.error"),
								Messages.get("shdd.info.access_denied"), Messages.get("shdd.retry"),
								Messages.get("shdd.cancel"));
						break;

					case 4:
						controller.showCriticalError();
						break;

					case 8:
					case 7:
					case 3:
						// If there is a connection problem, offer the user to
						// retry the connection
						retry = new CommandDispatcher(controller,
								11);
						screen = new ItemListForm();
						((ItemListForm) screen).setup(null, retry,
								Messages.get("shdd.error"),
								Messages.get("shdd.error.failed_to_connect"),
								Messages.get("shdd.retry"), Messages.get("shdd.cancel"));
						break;

					case 2:
					case 12:
					case 6:
					case 11:
					case 9:
					case 10:
						retry = new CommandDispatcher(controller,
								12);
						screen = new ItemListForm();
						((ItemListForm) screen).setup(null, retry,
								Messages.get("shdd.error"), Messages.get("shdd.error.whileparsing"),
								Messages.get("shdd.retry"), Messages.get("shdd.cancel"));
						break;

					case 13:
						// If the user canceled, go back to the previous
						// screen
						if (!ScreenController.screenStack.isEmpty())
							screen = (Displayable) ScreenController.screenStack
									.pop();
						else
							controller.exitApp();
						break;
					}

					// response is non-null only if the request returned before the failure, so its
					// messages are copied for display.
					if (response != null && response.messages != null) {
						// Show a service Alert message
						controller.messages = response.messages;
						controller.messageTypes = response.messageTypes;
					}

					// Called even when no case set a screen, so it can receive null.
					controller.showNextMessage(screen);
				}
			}
		}
	}
}
