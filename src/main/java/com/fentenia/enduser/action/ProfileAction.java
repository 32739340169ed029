/*
 * Handles the signed-in user's profile page by dispatching on the act value to picture upload,
 * profile edit, extra email address management or password change. Each branch fills public fields
 * that the view or an AJAX response reads back. The user object is inherited from the base class
 * and set through setUser; every branch reads or changes it and saves through the user DAO for a
 * customer ID. Upload and edit end by setting backURL and returning REDIRECT, while email and
 * password return their own result names with a succeed/error map. Validation mails are built and
 * sent on a new background thread, so the request can return before sending finishes.
 */
package com.fentenia.enduser.action;

import com.common.client.data.SMTPSettings;
import com.common.client.data.TimeZoneData;
import com.common.client.data.UserEmail;
import com.common.server.DBUtils;
import com.common.server.MailSender;
import com.common.server.ServerUtils;
import com.common.utils.FilePath;
import com.common.utils.StringUtils;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerConfig;
import com.fentenia.server.ServerSettings;
import com.fentenia.server.servlets.MainServlet;
import com.fentenia.util.ImageAdjuster;
import com.fentenia.util.SimpleEncrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.struts2.ServletActionContext;

public class ProfileAction extends BaseAction {
    public static final String ACT_EMAIL = "email";
    public static final String ACT_EDIT = "edit";
    public static final String ACT_UPLOAD = "upload";
    public static final String ACT_PASSWORD = "password";
    public static final String REDIRECT = "redirect";

    /**
     * Puts the value ' active' under the 'profile' key of the inherited tabs map, which the page
     * view reads.
     */
    public ProfileAction() {
        tabs.put("profile", " active");
    }

    @Override
    public String execute() {
        // Any other act, including null, shows the plain profile page through SUCCESS; equals is
        // called on the constants, so a null act does not throw.
        if (ACT_EMAIL.equals(act)) {
            return executeEmail();
        } else if (ACT_EDIT.equals(act)) {
            return executeEdit();
        } else if (ACT_UPLOAD.equals(act)) {
            return executeUpload();
        } else if (ACT_PASSWORD.equals(act)) {
            return executePassword();
        }

        return SUCCESS;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Time zone ID from the edit form; when it is null, executeEdit leaves the user's time zone
     * unchanged.
     */
    public String timezone;

    public void setTimezone( String timezone) {
        this.timezone = timezone;
    }

    /**
     * -1 means no expiry mode was chosen; with -1 or no date, executeEdit stores -1 as the
     * password expiry time. The date is filled through setExpiredDate.
     */
    public int expireDateMode = -1;
    public Date expireDate;
    /**
     * Target of the REDIRECT result. For uploads, its result parameter reports the outcome: 0
     * saved, 1 no file, 2 file not found, 3 bad extension or I/O error, 4 database update failed.
     */
    public String backURL;

    public void setExpireDateMode(int expireDateMode) {
        this.expireDateMode = expireDateMode;
    }

    public void setExpiredDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * The uploaded temporary file, plus its client-side name and content type, is filled through
     * the three setters below by the Struts file upload naming convention.
     */
    public File userPicture;
    private String userPictureFileName;
    private String userPictureContentType;

    public void setUserPicture(File userPicture) {
        this.userPicture = userPicture;
    }

    public void setUserPictureFileName(String userPictureFileName) {
        this.userPictureFileName = userPictureFileName;
    }

    public void setUserPictureContentType(String userPictureContentType) {
        this.userPictureContentType = userPictureContentType;
    }

    public String executeUpload() {
        // No file in the request, so result 1 is reported without touching the disk.
        if (userPicture == null) {
            backURL = "ajax.do?act=picture&result=1";
            return REDIRECT;
        }

        // getExtension returns the text after the last dot without the dot, so 'Me.PNG' gives
        // 'PNG', which becomes '.PNG' here; a name with no dot gives an empty string that stays
        // empty.
        String extension = FilenameUtils.getExtension(userPictureFileName);
        if (extension != null && extension.length() > 0) {
            extension = "." + extension;
        }

        // the picture is served from the web data folder: only picture files go there
        if (extension == null || !MainServlet.PICTURE_EXTENSIONS.contains(extension.toLowerCase())) {
            // The check lowercases, so '.PNG' is tested as '.png', but the stored file name keeps
            // the original case.
            backURL = "ajax.do?act=picture&result=3";
            return REDIRECT;
        }

        // The copy goes to a fixed name plus the extension, for example thumb.PNG, and
        // FileOutputStream truncates any earlier file of that name.
        String destName = "thumb" + extension;
        try {
            // copy the uploaded file
            FileOutputStream fos = new FileOutputStream(ServerConfig.getInstance().getUserWebDataPath(user) + "/" + destName);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(userPicture);
                IOUtils.copy(fis, fos);
            } finally {
                IOUtils.closeQuietly(fis);
                fos.close();
            }

            // resize the image
            ImageAdjuster imageAdjuster = new ImageAdjuster(ServerConfig.getInstance().getUserWebDataPath(user) + "/" + destName);
            // The first pass writes the converted image back onto the copied file itself, before
            // any size is set.
            imageAdjuster.setTargetName(imageAdjuster.getSourceName());
            imageAdjuster.convert();
            // The second pass uses the same source with a 32 by 32 size and writes to a separate
            // small file.
            imageAdjuster.setWidth(32);
            imageAdjuster.setHeight(32);
            // This suffix is taken after the last dot of the original name with its case kept, so
            // 'Me.PNG' gives thumb_sm.PNG next to thumb.PNG.
            String extStartFromDot = userPictureFileName.substring(
                    userPictureFileName.lastIndexOf(".")+1);
            // set the name of the thumb
            imageAdjuster.setTargetName(new StringBuilder()
                    .append(ServerConfig.getInstance().getUserWebDataPath(user))
                    .append("/").append("thumb_sm.").append(extStartFromDot).toString());
            imageAdjuster.convert();

            // The stored photo URL is relative: the customer base directory, then the user's base
            // directory at depth 3, then the full-size file name rather than the 32 by 32 one.
            String photoURL = FilePath.getBaseDirectory(getCustomerId()) + "/"
                    + FilePath.getBaseDirectory(user.getId(), 3) + "/" + destName;
            // The files are already on disk here; a false from updatePhoto yields result 4 and
            // leaves them in place.
            if (DaoManager.getInstance().getUserDao(user.getCustomerID()).updatePhoto(user.getName(), photoURL)) {
                backURL = "ajax.do?act=picture&result=0";
            } else {
                backURL = "ajax.do?act=picture&result=4";
            }
        } catch (FileNotFoundException e) {
            backURL = "ajax.do?act=picture&result=2";
            _logger.error("", e);
        } catch (IOException e) {
            backURL = "ajax.do?act=picture&result=3";
            _logger.error("", e);
        }

        return REDIRECT;
    }

    public String executeEdit() {
        // Only a 'do=submit' request saves; any other request shows the form through SUCCESS.
        String doAction = ServletActionContext.getRequest().getParameter("do");
        if ("submit".equals(doAction)) {
            // The expiry is stored as epoch milliseconds; without both a chosen mode and a date it
            // is reset to -1.
            if (expireDateMode != -1 && expireDate != null) {
                user.setPasswordExpireTime(expireDate.getTime());
            } else {
                user.setPasswordExpireTime(-1L);
            }
            if (timezone != null) {
                TimeZoneData timeZoneData = new TimeZoneData(timezone);
                // For an unknown ID, TimeZone returns GMT, giving offset 0. The offset is taken
                // for the current instant, so any daylight saving in effect now is included in it.
                TimeZone timeZone = TimeZone.getTimeZone(timezone);
                int offset = timeZone.getOffset(new Date().getTime());
                user.setTimeZoneData(timeZoneData);
                user.setTimezoneID(timezone);
                // Milliseconds become minutes: a zone at +5:30 gives 19800000 ms, stored as 330.
                user.setTimezoneOffset(offset / 1000 / 60);
            }
            // Saves the whole user object, then redirects to profile.do.
            DaoManager.getInstance().getUserDao(getCustomerId()).modifyUser(user);
            backURL = "profile.do";
            return REDIRECT;
        }
        return SUCCESS;
    }

    /**
     * Result map for the email response: 'succeed' is 'true' or 'false', and 'error' holds a
     * message. executeEmail creates it lazily, and sendValidationMail relies on that.
     */
    public Map<String, String> emailResult;

    public Map<String, String> getEmailResult() {
        return emailResult;
    }

    /**
     * Filled only by the 'emails' operation.
     */
    public List<UserEmail> userEmails;

    public List<UserEmail> getUserEmails() {
        return userEmails;
    }

    /**
     * Every branch returns ACT_EMAIL; a missing or unknown 'do' value returns an empty result map.
     */
    public String executeEmail() {
        if (emailResult == null) {
            emailResult = new HashMap<String, String>();
        }

        HttpServletRequest request = ServletActionContext.getRequest();
        String email = request.getParameter("email");
        String doAction = request.getParameter("do");

        // The address is stored first, and the validation mail is sent only if addUserEmail
        // returns non-null; a null return leaves 'succeed' unset rather than false.
        if ("add".equals(doAction)) {
            if (email != null && email.trim().length() != 0) {
                UserEmail userEmail = new UserEmail();
                userEmail.setEmail(email);
                userEmail.setCustomerID(user.getCustomerID());
                userEmail.setUser(user.getId());
                try {
                    if (DaoManager.getInstance().getUserDao(user.getCustomerID()).addUserEmail(userEmail) != null) {
                        sendValidationMail(userEmail, request);
                        emailResult.put("succeed", "true");
                    }
                } catch (Exception e) {
                    emailResult.put("succeed", "false");
                    emailResult.put("error", e.getMessage());
                    _logger.error("", e);
                }
            } else {
                emailResult.put("succeed", "false");
                emailResult.put("error", "Invalid Email Address");
            }
        } else if ("delete".equals(doAction)) {
            if (email != null && email.trim().length() != 0) {
                UserEmail userEmail = new UserEmail();
                userEmail.setEmail(email);
                userEmail.setCustomerID(user.getCustomerID());
                userEmail.setUser(user.getId());
                // Delete and primary need the row ID from the 'id' parameter; a missing or
                // non-numeric ID makes parseLong throw NumberFormatException, reported as 'Invalid
                // email ID'.
                String userEmailID = request.getParameter("id");
                try {
                    userEmail.setID(Long.parseLong(userEmailID));
                    if (DaoManager.getInstance().getUserDao(userEmail.getCustomerID()).deleteUserEmail(userEmail)) {
                        emailResult.put("succeed", "true");
                    } else {
                        emailResult.put("succeed", "false");
                    }
                } catch (NumberFormatException e) {
                    emailResult.put("succeed", "false");
                    emailResult.put("error", "Invalid email ID");
                }
            } else {
                emailResult.put("succeed", "false");
                emailResult.put("error", "Invalid Email Address");
            }
        } else if ("primary".equals(doAction)) {
            if (email != null && email.trim().length() != 0) {
                UserEmail userEmail = new UserEmail();
                userEmail.setEmail(email);
                userEmail.setCustomerID(user.getCustomerID());
                userEmail.setUser(user.getId());
                String userEmailID = request.getParameter("id");
                try {
                    userEmail.setID(Long.parseLong(userEmailID));
                    if (DaoManager.getInstance().getUserDao(userEmail.getCustomerID()).setPrimaryEmail(userEmail)) {
                        emailResult.put("succeed", "true");
                    } else {
                        emailResult.put("succeed", "false");
                    }
                } catch (NumberFormatException e) {
                    emailResult.put("succeed", "false");
                    emailResult.put("error", "Invalid email ID");
                }
            } else {
                emailResult.put("succeed", "false");
                emailResult.put("error", "Invalid Email Address");
            }
        } else if ("validation".equals(doAction)) {
            if (email != null && email.trim().length() != 0) {
                UserEmail userEmail = new UserEmail();
                userEmail.setEmail(email);
                userEmail.setCustomerID(user.getCustomerID());
                userEmail.setUser(user.getId());

                if (sendValidationMail(userEmail, request)) {
                    emailResult.put("succeed", "true");
                } else {
                    emailResult.put("succeed", "false");
                }
            } else {
                emailResult.put("succeed", "false");
                emailResult.put("error", "Invalid Email Address");
            }
        } else if ("emails".equals(doAction)) {
            // Lists the user's addresses using the action's customer ID rather than the user's
            // own.
            userEmails = DaoManager.getInstance().getUserDao(getCustomerId()).getUserEmails(user.getId());
        }

        return ACT_EMAIL;
    }

    /**
     * Returns true as soon as the mail thread has started, so 'succeed' means queued, not
     * delivered. emailResult must already be non-null, because the early failures write into it.
     */
    public boolean sendValidationMail(UserEmail userEmail, HttpServletRequest request) {
        if (userEmail == null || userEmail.getEmail() == null) {
            emailResult.put("error", "Invalid Email");
            return false;
        }

        // The primary SMTP settings are read once here and captured by the thread.
        final SMTPSettings smtps = DaoManager.getInstance().getCustomerDao().getPrimarySMTP();
        if (smtps == null) {
            emailResult.put("error", "No SMTP found");
            return false;
        }

        // The language is read here on the request thread; the background thread uses only the
        // captured string.
        final String language = request.getLocale().getLanguage();
        final UserEmail email = userEmail;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MailSender mailSender = new MailSender(smtps);
                String mailTo = email.getEmail();
                String[] rcpts = new String[] {mailTo};
                // Notifications of type 2 for the customer are keyed by language code, so a 'fr'
                // browser gets the 'fr' template if present and otherwise 'en'.
                Map<String, EmailNotification> nps = DaoManager.getInstance().getCustomerDao().getGeneralNotifications(
                        email.getCustomerID(), 2);
                EmailNotification np = nps.get(language);
                if (np == null) {
                    np = nps.get("en");
                }
                String content = np.getContent();
                String serverHome = ServerSettings.getInstance().getServerHome();
                // The token's plain text is the customer ID, user ID, address and current epoch
                // milliseconds joined by tabs (for example customer 5 and user 42 come first). It
                // is coded by strCode and then URL-encoded for the k parameter; if UTF-8 encoding
                // fails, the error is logged and the unencoded token is used.
                String token = SimpleEncrypt.getInstance().strCode(
                        email.getCustomerID() + "\t" + email.getUser()
                                + "\t" + email.getEmail()
                                + "\t" + new Date().getTime());
                try {
                    token = URLEncoder.encode(token, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    _logger.error("", e);
                }
                String url = serverHome + "helpdesk.html?act=ev&k=" + token;

                // A positive customer ID adds a 'c' parameter holding that customer's URL tail.
                if (email.getCustomerID() > 0) {
                    url = url + "&c" + "=" + DBUtils.getCustomer(email.getCustomerID()).getUrlTail();
                }
                content = ServerUtils.replaceURL(content , "$url", url);
                // $user is replaced with the name of the action's user field, read when the thread
                // runs.
                content = StringUtils.replaceString(content, "$user", user.getName());

                mailSender.sendMail(rcpts, np.getSubject(), content, "text/html;charset=UTF-8", null);
            }
        }).start();
        return true;

    }

    public Map<String, String> changePasswordResult;

    public Map<String, String> getChangePasswordResult() {
        return changePasswordResult;
    }

    /**
     * Expected in the order current password, new password, confirmation.
     */
    public String[] passwords;

    public void setPasswords(String[] passwords) {
        this.passwords = passwords;
    }

    public String executePassword() {
        if (changePasswordResult == null) {
            changePasswordResult = new HashMap<String, String>();
        }

        // Checks run in this order and stop at the first failure, each leaving a message key in
        // 'error': array size, current password, blank new password, then confirmation. For
        // example, ['a','b','c'] with current password 'a' fails as password.mismatch.
        if (passwords == null || passwords.length != 3) {
            changePasswordResult.put("succeed", "false");
            changePasswordResult.put("error", "wrong.passwords");
            return ACT_PASSWORD;
        } else {
            if (!passwords[0].equals(user.getPassword())) {
                changePasswordResult.put("succeed", "false");
                changePasswordResult.put("error", "old.password.error");
                return ACT_PASSWORD;
            }
            if (passwords[1] == null || passwords[1].trim().length() == 0) {
                changePasswordResult.put("succeed", "false");
                changePasswordResult.put("error", "new.password.error");
                return ACT_PASSWORD;
            }
            if (!passwords[1].equals(passwords[2])) {
                changePasswordResult.put("succeed", "false");
                changePasswordResult.put("error", "password.mismatch");
                return ACT_PASSWORD;
            }

            // The new password is set on the in-memory user before the DAO call; a null return
            // from changePassword reports change.password.failed.
            user.setPassword(passwords[1]);
            if (DaoManager.getInstance().getUserDao(user.getCustomerID()).changePassword(user) != null) {
                changePasswordResult.put("succeed", "true");
            } else {
                changePasswordResult.put("succeed", "false");
                changePasswordResult.put("error", "change.password.failed");
            }
        }
        return ACT_PASSWORD;
    }
}
