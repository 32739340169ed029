/*
 * Boots the helpdesk web client as a GWT entry point through a chain of asynchronous server calls,
 * each started from the previous call's success callback: loading panel, code split, app edition,
 * customer, customer preferences, then routing on the "act" URL parameter. Routed actions either
 * show a standalone panel (validation, password reset, web-client access, Zendesk import) or check
 * the session login. A logged-in user's preferences are loaded and, unless the hosted service has
 * expired, a role-specific main panel is shown. Results are stored in AppGlobal and ClientState.
 * Failures end the chain with an alert or a redirect.
 */
package com.fentenia.web.client;

import com.common.client.data.AppEdition;
import com.common.client.ui.ClientState;
import com.extjs.gxt.ui.client.Style.HorizontalAlignment;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.CenterLayout;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.fentenia.data.Customer;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.Preferences;
import com.fentenia.data.User;
import com.fentenia.web.client.comm.ChangePasswordPanel;
import com.fentenia.web.client.comm.ForgotPasswordPanel;
import com.fentenia.web.client.comm.LoginPanel;
import com.fentenia.web.client.comm.MainPanelBase;
import com.fentenia.web.client.comm.RegPanel;
import com.fentenia.web.client.comm.ResetPasswordPanel;
import com.fentenia.web.client.comm.ValidationPanel;
import com.fentenia.web.client.comm.ValidationPanel.ValidationType;
import com.fentenia.web.client.customer.ImportZendeskPanel;

public class HelpDesk implements EntryPoint {

	/**
	 * Holds the role-specific panel built by showMainPanel; it stays null until then, and is set
	 * to null when the role is outside 0 to 3.
	 */
	private static MainPanelBase mainPanel;
	
	@Override
	public void onModuleLoad() {

		/*
		 * load the rest of the client code asynchronously.
		 */
		SimplePanel sp = new SimplePanel() {
			@Override
			protected void onLoad() {
				// GWT.runAsync marks a split point, so the rest of the client code downloads as a
				// separate fragment; starting it from onLoad means the loading panel is already
				// attached while that download runs.
				GWT.runAsync(new RunAsyncCallback() {

					@Override
					public void onFailure(Throwable reason) {
						AppGlobal.alert("Error:" + reason);
					}

					@Override
					public void onSuccess() {

						// Removes widget 0 of the root panel, which is the loading panel added in
						// onModuleLoad as long as nothing was added before it.
						RootPanel.get().remove(0);
						fetchAppEdition();
					}
				});
			}
		};
		sp.setStyleName("view-loading");
		sp.setSize("100%", "100%");
		RootPanel.get().add(sp);
	}

	private void fetchAppEdition() {

		ServiceProvider.getInstance().getLoginService().getAppEdition(new AsyncCallback<AppEdition>() {

			@Override
			public void onFailure(Throwable caught) {

				AppGlobal.alert("Error:" + caught);
			}

			@Override
			public void onSuccess(AppEdition appEdition) {

				// A null edition stops start-up here; no customer lookup follows.
				if (appEdition == null) {
					AppGlobal.alert("Failed to get edition information.");
				} else {
					initWithEdition(appEdition);
				}
			}
		});
	}

	private void initWithEdition(AppEdition edition) {

		AppGlobal.setEdition(edition);

		// Defaults for non-MSP editions: cid stays 0 with no URL or domain, so the last branch
		// below calls getCustomer(0).
		long cid = 0;
		String domain = null;
		String curl = null;

		// Only MSP editions read customer selectors from the URL: "cid" as a numeric id, "c" as a
		// customer URL and "d" as a domain.
		if (edition.isMsp()) {

			try {

				String cidStr = AppGlobal.getParameter("cid");
				curl = AppGlobal.getParameter("c");
				domain = AppGlobal.getParameter("d");

				// A blank or missing "cid" keeps 0; a non-numeric one such as "cid=abc" throws and
				// sends the browser back to the server URL.
				if (cidStr != null && cidStr.trim().length() > 0) {
					cid = Long.parseLong(cidStr);
				}
			} catch (NumberFormatException e) {
				AppGlobal.alert("Invalid URL.");
				AppGlobal.assign(AppGlobal.getServerURL());
				return;
			}
		}

		// Selector priority is "c", then "d", then cid; for example ?c=x&d=y&cid=5 looks the
		// customer up only by "x". All three lookups handle their result the same way.
		if (curl != null) {

			ServiceProvider.getInstance().getLoginService().getCustomerByURL(curl, new AsyncCallback<Customer>() {

				@Override
				public void onFailure(Throwable caught) {

					AppGlobal.alert("Error:" + caught);
				}

				@Override
				public void onSuccess(Customer customer) {

					// The customer is stored even when null, before the null check redirects away.
					AppGlobal.setCustomer(customer);

					if (customer == null) {
						AppGlobal.alert("Customer does not exist.");
						AppGlobal.assign(AppGlobal.getServerURL());
					} else {
						applyCustomer(customer);
					}
				}
			});
		} else if (domain != null) {
			
			ServiceProvider.getInstance().getLoginService().getCustomerByHost(domain, new AsyncCallback<Customer>() {

				@Override
				public void onFailure(Throwable caught) {

					AppGlobal.alert("Error:" + caught);
				}

				@Override
				public void onSuccess(Customer customer) {

					AppGlobal.setCustomer(customer);

					if (customer == null) {
						AppGlobal.alert("Customer does not exist.");
						AppGlobal.assign(AppGlobal.getServerURL());
					} else {
						applyCustomer(customer);
					}
				}
			});
		} else {
			ServiceProvider.getInstance().getLoginService().getCustomer(cid, new AsyncCallback<Customer>() {

				@Override
				public void onFailure(Throwable caught) {

					AppGlobal.alert("Error:" + caught);
				}

				@Override
				public void onSuccess(Customer customer) {

					AppGlobal.setCustomer(customer);

					if (customer == null) {
						AppGlobal.alert("Customer does not exist.");
						AppGlobal.assign(AppGlobal.getServerURL());
					} else {
						applyCustomer(customer);
					}
				}
			});
		}
	}

	private void applyCustomer(final Customer customer) {

		ClientState.getInstance().setCurrentCustomer(customer);

		// check security protocol
		String protocol = Window.Location.getProtocol();

		// Under https, stops here when ClientState reports SSL as not enabled; indexOf matches any
		// protocol string that contains "https".
		if (!ClientState.getInstance().sslEnabled() && protocol != null && protocol.indexOf("https") >= 0) {
			Window.alert("Secure access is not allowed under free edition. ");
			return;
		}

		// Reads the customer back from AppGlobal, where the lookup callback stored it just before
		// calling applyCustomer.
		String title = AppGlobal.getCustomer().getTitle();
		if (title != null) {
			Window.setTitle(title);
		}

		ServiceProvider.getInstance().getLoginService().getCustomerPref(customer.getId(),
				new AsyncCallback<PrefGlobal>() {
					@Override
					public void onFailure(Throwable caught) {

						AppGlobal.alert("Error:" + caught);
					}

					@Override
					public void onSuccess(PrefGlobal pref) {

						// A null preference result keeps whatever customer preferences AppGlobal
						// already holds; routing continues either way.
						if (pref != null) {
							AppGlobal.setPrefCustomer(pref);
						}

						routeByAction(customer);
					}
				});
	}

	private void routeByAction(final Customer customer) {

		// Any value not matched below, including null and "register", falls through to checkLogin.
		String action = AppGlobal.getParameter("act");

		if ("validate".equals(action)) {

			String keyStr = AppGlobal.getParameter("vk");
			// "validate" takes its key from "vk", while "ev" and "reset-password" read "k".
			RootPanel.get().add(new ValidationPanel(keyStr, ValidationType.VALIDATE_REGISTER_USER));
		} else if ("ev".equals(action)) {

			String keyStr = AppGlobal.getParameter("k");
			RootPanel.get().add(new ValidationPanel(keyStr, ValidationType.VALIDATE_EMAIL));
		} else if ("forgot-password".equals(action)) {

			ForgotPasswordPanel panel = new ForgotPasswordPanel(customer.getId());
			RootPanel.get().add(panel);
		} else if ("reset-password".equals(action)) {

			String keyStr = AppGlobal.getParameter("k");
			ResetPasswordPanel panel = new ResetPasswordPanel(keyStr);
			RootPanel.get().add(panel);
		} else if ("web-client".equals(action)){
			
			String k = AppGlobal.getParameter("k");
			// Without a "k" parameter nothing is shown for this action.
			if (k != null) {
				checkWebClient(k, customer);
			}
		} else if ("import".equals(action) && "zendesk".equals(AppGlobal.getParameter("from"))) {
			Viewport view = new Viewport();
			view.setStyleName("main-view");
			view.setLayout(new CenterLayout());
			view.add(new ImportZendeskPanel());
			RootPanel.get().add(view);
		} else {

			// A "tid" parameter is saved in the "_Tid" cookie before the login check.
			String tid = AppGlobal.getParameter("tid");
			if (tid != null) {
				AppCookie.setCookie("_Tid", tid);
			}

			checkLogin(customer, action);
		}
	}

	private void checkWebClient(String k, final Customer customer){
		ServiceProvider.getInstance().getLoginService().checkWebClientAccess(k, new AsyncCallback<User>(){
			public void onFailure(Throwable caught) {
				// A bad link is signalled by the exception message "invalid_url"; every other
				// failure goes to the generic request handler.
				if ("invalid_url".equals(caught.getMessage())){
					AppGlobal.alert(AppGlobal.getAppConstants().invalidUrl());
				} else {
					AppGlobal.handleRequestException(caught);
				}
			}

			public void onSuccess(final User user) {
				if (user != null){
					// Reuses the reset-password form to let the user set a password: checkK is
					// overridden to build the form straight from the returned user instead of
					// checking a key, so the constructor gets a null key.
					ResetPasswordPanel panel = new ResetPasswordPanel(null) {
						@Override
						protected void checkK(String e){
							buildForm(user.getName(), customer.getId(), AppGlobal.getAppConstants().createPassword());
						}
						@Override
						protected void submitCallback(String result){
							// The account is validated only after the password was set
							// successfully.
							if ("succeed".equals(result)){
								validateAccount(user);
							} else {
								AppGlobal.alert(AppGlobal.getAppConstants().resetPasswordFailed());
							}
						}
					};	
					RootPanel.get().add(panel);
				}
			}
		});
	}
	
	private void validateAccount(final User user){
		ServiceProvider.getInstance().getLoginService().validateUser(user, new AsyncCallback<String>(){
			public void onFailure(Throwable caught) {
				AppGlobal.handleRequestException(caught);
			}

			public void onSuccess(String result) {
				// The redirect happens whether or not validation succeeded; a failure only adds an
				// alert first. A positive customer id is appended, e.g. id 7 gives "?cid=7".
				if (!"succeed".equals(result)){
					AppGlobal.alert(AppGlobal.getAppConstants().validateAccountFailed());
				}
				
				String url = AppGlobal.getServerURL();
				if (user.getCustomerID() > 0){
					url += "?cid=" + user.getCustomerID();
				}
				AppGlobal.assign(url);
			}
		});
	}
	
	private void checkLogin(final Customer customer, final String action) {

		ServiceProvider.getInstance().getLoginService().checkLogin(customer.getId(), new AsyncCallback<User>() {
			@Override
			public void onFailure(Throwable caught) {

				AppGlobal.handleRequestException(caught);
			}

			@Override
			public void onSuccess(User user) {

				// With no session user, "register" shows registration when the customer settings
				// allow open registration and otherwise alerts and redirects; any other action, or
				// none, shows the login panel.
				if (user == null) {
					if (action != null) {
						if ("register".equals(action)) {
							// Depends on the customer preferences that AppGlobal holds, which
							// applyCustomer's callback sets when the server returned them.
							if (AppGlobal.getPrefCustomer().getPrefCustomerSettings().enableOpenRegister()) {
								RegPanel panel = new RegPanel(customer);
								RootPanel.get().add(panel);
							} else {
								AppGlobal.alert("Registration is not available right now.");
								String url = AppGlobal.getServerURL();
								if (customer.getId() > 0) {
									url += "?cid=" + customer.getId();
								}
								AppGlobal.assign(url);
							}
						} else {
							LoginPanel panel = new LoginPanel(customer.getId());
							RootPanel.get().add(panel);
						}
					} else {
						LoginPanel panel = new LoginPanel(customer.getId());
						RootPanel.get().add(panel);
					}
				} else {
					// In the standard edition a role 0 user is treated as role 1, so showMainPanel
					// builds the customer panel instead of the mgr one.
					if (AppGlobal.getEdition().isStandard() && user.getRole() == 0){
						user.setRole(1);
					}
					AppGlobal.setCurrentUser(user);
					loadPreferences(user);
				}
			}
		});
	}

	private void loadPreferences(final User user) {

		ServiceProvider.getInstance().getPrefService().getPreferences(new AsyncCallback<Preferences>() {

			@Override
			public void onFailure(Throwable caught) {

				AppGlobal.handleRequestException(caught);
			}

			@Override
			public void onSuccess(Preferences result) {

				// Replaces both personal and customer preferences; a null result keeps the ones
				// already stored.
				if (result != null) {
					AppGlobal.setPrefPersonal(result.getPrefPersonal());
					AppGlobal.setPrefCustomer(result.getPrefCustomer());
				}
				
				// check if service expired
				if (ClientState.getInstance().isHostedEdition() && !ClientState.getInstance().isRoot()){
					
					if (AppGlobal.getCustomer().getEdition() != 0){
						
						ServiceProvider.getInstance().getLoginService().serviceExpired(new AsyncCallback<Boolean>(){

							public void onFailure(Throwable caught) {
								AppGlobal.handleRequestException(caught);		
							}

							public void onSuccess(Boolean result) {

								// On expiry, role 1 users get a modal window that cannot be closed
								// and other roles only an alert; no main panel is shown in either
								// case.
								if (result){
									if (user.getRole() == 1){
										
										final com.extjs.gxt.ui.client.widget.Window window = new com.extjs.gxt.ui.client.widget.Window();
										window.setHeadingText("Service Expired");
										
										VerticalPanel vpanel = new VerticalPanel();
										vpanel.setSpacing(10);
										Anchor changeService = new Anchor("Change to Free Edition");
										changeService.addClickHandler(new ClickHandler(){
											public void onClick(ClickEvent event) {
											}
										});
										Anchor newService = new Anchor("Subscribe New Service");
										newService.addClickHandler(new ClickHandler(){

											public void onClick(ClickEvent event) {
												// Sends the browser to the order page, passing the
												// customer's URL tail as "c".
												Window.Location.assign("order.jsp?c=" + AppGlobal.getCustomer().getUrlTail());
											}
										});
										vpanel.add(newService);
										vpanel.add(changeService);
										
										window.add(vpanel);
										window.setModal(true);
										window.setClosable(false);
										window.show();
									} else {
										Window.alert("Customer Expired.");
									}
								} else {
									showMainPanel(user);
								}
							}
						});
					} else {
						showMainPanel(user);
					}
				} else {
					showMainPanel(user);
				}
			}
		});
	}

	private void showMainPanel(User user) {
		
		// Roles 0 to 3 map to the mgr, customer, tech and edusr main panels; any other role leaves
		// no main panel but still runs the password check below.
		switch(user.getRole()){
		case 0:
			mainPanel = new com.fentenia.web.client.mgr.MainPanel();
			break;
		case 1:
			mainPanel = new com.fentenia.web.client.customer.MainPanel();
			break;
		case 2:
			mainPanel = new com.fentenia.web.client.tech.MainPanel();
			break;
		case 3:
			mainPanel = new com.fentenia.web.client.edusr.MainPanel();
			break;
		default:
			mainPanel = null;
			break;
		}
		
		if (mainPanel != null) {
			RootPanel.get().add(mainPanel);
		}

		// Runs after the main panel is added, whichever role matched.
		promptPasswordChange(user);
	}

	/*
	 * Prompt for password change if the password has expired.
	 */
	private void promptPasswordChange(User user) {

		if (user.isPasswordExpired()) {

			final com.extjs.gxt.ui.client.widget.Window window = new com.extjs.gxt.ui.client.widget.Window();
			window.setLayout(new FitLayout());
			window.setHeadingText(AppGlobal.getAppConstants().passwordExpired());

			// The dialog closes once the password is changed; a failure is told and the dialog stays.
			final ChangePasswordPanel panel = new ChangePasswordPanel() {

				@Override
				protected void changePasswordCallback(String errorMsg) {

					// The window hides only on a null errorMsg; it is not closable, so this
					// callback is its only way to close.
					super.changePasswordCallback(errorMsg);
					if (errorMsg == null) {
						window.hide();
					}
				}
			};
			panel.setHeaderVisible(false);
			panel.setLabelWidth(120);
			panel.setBorders(false);
			panel.setBodyBorder(false);

			window.add(panel);
			window.addButton(new Button(AppGlobal.getAppConstants().ok(), new SelectionListener<ButtonEvent>() {

				@Override
				public void componentSelected(ButtonEvent ce) {

					// Submits the panel's form; the outcome arrives in changePasswordCallback
					// above.
					panel.doSubmit();
				}
			}));
			window.setButtonAlign(HorizontalAlignment.CENTER);
			window.setClosable(false);
			window.setSize(400, 180);
			window.setModal(true);
			window.show();
		}
	}
	
	/**
	 * Returns null until showMainPanel has run, or when the user's role matched no panel.
	 */
	public static MainPanelBase getMainPanel(){
		return mainPanel;
	}
}
