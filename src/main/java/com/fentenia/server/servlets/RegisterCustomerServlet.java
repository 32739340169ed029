/*
 * Handles self-service sign-up of a new hosted customer. After validate checks the form, doPost
 * creates a mail account, then the customer record, the account owner, a reply email and the first
 * user with role 1, and finally sends a validation mail. Each result is written as an HTML div by
 * write (green) or error (red). A failure after the customer is stored calls rollback, which
 * deletes the customer record. getParameter trims values, lowercases them when asked, and turns
 * missing parameters into "".
 */
package com.fentenia.server.servlets;

import com.common.client.data.SMTPSettings;
import com.common.client.data.TimeZoneData;
import com.common.server.CommonServlet;
import com.common.server.CustomerDao;
import com.common.server.DBUtils;
import com.common.server.ServerBundle;
import com.common.utils.StringUtils;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.Customer;
import com.fentenia.data.MailBox;
import com.fentenia.data.ReplyEmail;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.mail.EmailEngine;
import com.fentenia.web.server.RemoteServiceBase;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.DateUtils;

public class RegisterCustomerServlet extends ServletBase
{
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            // Registration is refused unless the server runs as the hosted edition.
            if (CommonServlet.getConfig().isHostedEdition() == false)
            {
                error(response, "Configuration error.");
                _logger.info("Not hosted edition or server's in debug mode.");
                return;
            }

            // validate has already written its own error message when it returns false.
            if (validate(request, response) == false)
            {
                _logger.info("validate returned false");
                return;
            }

            String companyName = getParameter(request, "company");
            // Site, email and login are lowercased here; company, display name, password and time
            // zone are only trimmed.
            String tail = getParameter(request, "site", true);
            String email = getParameter(request, "email", true);
            String username = getParameter(request, "username");
            String login = getParameter(request, "login", true);
            String password = getParameter(request, "password");
            String timeZone = getParameter(request, "timezone");

            if (login == null || login.length() == 0)
            {
                login = "admin";
            }
            // The same time zone data is given to both the customer and the user.
            TimeZoneData timeZoneData = new TimeZoneData(timeZone);
            MailBox mailAccount = null;

            Customer customer = new Customer();

            customer.setName(companyName);
            customer.setUrlTail(tail);

            customer.setDataSource("jdbc/ds");

            // A new customer gets the data source "jdbc/ds", edition 3 and a deadline 30 days
            // after now.
            customer.setEdition((short) 3);
            customer.setDeadLine(DateUtils.addDays(new Date(), 30));
            customer.setTimeZoneData(timeZoneData);

            _logger.info("To create email account");
            //Create Email account
            mailAccount = RemoteServiceBase.createEmailAccountForCustomer(customer);
            if (mailAccount == null)
            {
                error(response, "Couldn't create email account for customer:" + StringEscapeUtils.escapeHtml(customer.getName()));
                return;
            }

            _logger.info("Email account created.");

            // The primary SMTP setting is fetched now but checked for null only after the user is
            // stored, so a missing setting still leads to a rollback.
            SMTPSettings smtpSetting = DaoManager.getInstance().getCustomerDao().getPrimarySMTP();

            User user = new User();
            user.setRole(1);
            user.setName(login);
            user.setPassword(password);
            user.setDisplayName(username);
            user.setEmails(email);

            ArrayList<ReplyEmail> replyEmails = new ArrayList<ReplyEmail>();

            user.setValidated(false);
            user.setSuspended(false);
            user.setRegisterDate(new Date());
            user.setTimeZoneData(timeZoneData);

            AccountOwner accountOwner = new AccountOwner();
            accountOwner.setEmail(email);
            accountOwner.setCompanyName(companyName);

            // The stored customer returned here supplies the ID that keys every per-customer DAO
            // used below.
            Customer tmpCustomer = DaoManager.getInstance().getCustomerDao().addCustomer(customer);
            long customerID = tmpCustomer.getId();

            user.setCustomerID(customerID);
            accountOwner.setCustomerId(customerID);

            DaoManager.getInstance().getPrefDao(customerID).saveAccountOwner(accountOwner);
            if (mailAccount != null)
            {
                // The reply email created from the new mail account is given the registrant's
                // address and the primary SMTP setting, and becomes the user's only reply email.
                ReplyEmail reply = DaoManager.getInstance().getEmailDao(customerID).addEmail(mailAccount);
                reply.setEmail(email);
                reply.setSmtpSetting(smtpSetting);
                replyEmails.add(reply);
                user.setReplyEmails(replyEmails);
            }

            // A null result from addUser counts as failure and the new customer record is deleted.
            if (DaoManager.getInstance().getUserDao(customerID).addUser(user, null) == null)
            {
                error(response, "Failed to register.");
                rollback(tmpCustomer, mailAccount.getEmail());
                return;
            }

            if (smtpSetting == null)
            {
                error(response, "Internal error. SMTP server has some problem.");
                rollback(tmpCustomer, mailAccount.getEmail());
                return;
            }

            // The validation mail is built from the original customer object, not the stored copy.
            boolean successfullySent = EmailEngine.sendValidationMail(customer, user, smtpSetting, true);
            if (successfullySent == false)
            {
                error(response, "Failed to send out verification email");
                rollback(tmpCustomer, mailAccount.getEmail());
                return;
            }

            // The site name is HTML-escaped before it forms the home page URL, which replaces
            // "$url" in the bundled registration message.
            String homePage = "http://" + StringEscapeUtils.escapeHtml(tail) + ".supportsite.example";
            write(response, StringUtils.replaceString(ServerBundle.getMessage("Registered_Message"), "$url", homePage));
        }
        catch (Exception e)
        {
            // Any exception yields a generic error message, is logged, and leads to no rollback.
            error(response, "Error occurred.");
            _logger.error("Error in registerCustomer", e);
        }
    }

    /**
     * This evaluates to 16; validate refuses site names of exactly 16 characters that pass
     * StringUtils.isDigit.
     */
    public static final int TICKET_ID_LENGTH = "1308723023081022".length();
    /**
     * Fields are checked in order, and the first failure writes its reason through error and
     * returns false. The database lookups for an existing company and site name run only after all
     * the cheap field checks.
     */
    private boolean validate(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String antiSpamValue = getParameter(request, "antiSpam");
        // The anti-spam field must be present, pass isDigit and parse to at least 8: "12" passes,
        // while "7" fails. A value too large for an int throws inside parseInt and is rejected by
        // the catch below.
        if (antiSpamValue == null || antiSpamValue.length() == 0)
        {
            _logger.info("Spam registration. " + request.getRemoteAddr());
            error(response, "Spam.");
            return false;
        }
        else
        {
            if (!StringUtils.isDigit(antiSpamValue))
            {
                error(response, "Spam registration.");
                _logger.info("Spam registration. " + request.getRemoteAddr());
                return false;
            }

            try
            {
                int intVal = Integer.parseInt(antiSpamValue);
                if (intVal < 8)
                {
                    error(response, "Spam registration.");
                    _logger.info("Spam registration. " + request.getRemoteAddr());
                    return false;
                }
            }
            catch (Exception e)
            {
                error(response, "Spam registration.");
                _logger.info("Spam registration. " + request.getRemoteAddr());
                return false;
            }
        }

        String companyName = getParameter(request, "company");
        String tail = getParameter(request, "site", true);
        String email = getParameter(request, "email", true);
        // The display name is lowercased here but not in doPost; this copy is used only for the
        // checks.
        String username = getParameter(request, "username", true);
        String password = getParameter(request, "password");
        String login = getParameter(request, "login", true);
        
        // The company name must be 2 to 100 characters and must not start with "Your company".
        if (companyName == null || companyName.length() < 2 || companyName.startsWith("Your company") || companyName.length() > 100)
        {
            error(response, "Company name is not accepted.");
            return false;
        }
        
        if (tail == null || tail.length() < 2 || tail.length() > 100)
        {
            error(response, "Site name is not accepted.");
            return false;
        }
        
        if (StringUtils.isDigit(tail) && tail.length() == TICKET_ID_LENGTH)
        {
            error(response, "Site name cannot be pure numeric.");
            return false;
        }
        
        // Values are trimmed, so any space or tab left in the site name sits after index 0 and is
        // caught by the > 0 test.
        if (tail.indexOf(" ") > 0 || tail.indexOf("\t") > 0)
        {
            error(response, "Site name cannot contain white space.");
            return false;
        }
                
        // The email only needs an "@" and at most 150 characters.
        if (email == null || email.contains("@") == false || email.length() > 150)
        {
            error(response, "Invalid email.");
            return false;
        }
        
        // The display name must be 3 to 100 characters and contain a space, so a single word fails
        // while "First Last" passes.
        if (username == null || username.length() < 3 || username.contains(" ") == false || username.length() > 100)
        {
            error(response, "Name is not accepted.");
            return false;
        }
        
        if (checkUsername(login) == false)
        {
            error(response, "Login name must be between 3 and 32 characters long and contain only letters (a-z and A-Z); numbers (0-9); and/or the period, @, underscore, or hyphen characters. ");
            return false;
        }

        // The password must be exactly 32 characters long.
        if (password == null || password.length() != 32)
        {
            error(response, "Password's length is not valid.");
            return false;
        }
        
        //reject addresses of disposable email providers
        if (email.endsWith("mailinator.com") ||
            email.endsWith("e4ward.com") ||
            email.endsWith("gishpuppy.com") ||
            email.endsWith("spamgourmet.com"))
        {
            error(response, "Email address is not accepted.");
            return false;
        }

        //Check it out to see if there's a such a name of customer existing.
        Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(companyName);
        // Company names must be unique across customers.
        if (customer != null)
        {
            error(response, "Company name already exists.");
            return false;
        }
        
        // The site name lookup uses its own connection, which the finally block closes even on the
        // early return.
        Connection con = DBUtils.getConnection();
        try
        {
            customer = CustomerDao.getInstance().getCustomerByUrlTail(tail, con);
            if (customer != null)
            {
                error(response, "Site name already exists.");
                return false;
            }
        }
        finally
        {
            if (con != null)
            {
                DBUtils.close(con, null, null);
            }
        }

        // Some names are reserved exactly and others by prefix: "helpdesk2" is refused by prefix,
        // while "jobsite" is accepted because "jobs" is matched only exactly.
        if (tail.equals("www") ||
            tail.equals("ww") ||
            tail.equals("support") ||
            tail.equals("sales") ||
            tail.equals("info") ||
            tail.equals("redirect") ||
            tail.equals("forum") ||
            tail.equals("isupport") ||
            tail.startsWith("helpdesk") ||
            tail.startsWith("ihelp") ||
            tail.startsWith("acme") ||
            tail.equals("job") ||
            tail.equals("jobs") ||
            tail.equals("career"))
        {
            error(response, "Site name is not accepted.");
            return false;
        }

        return true;
    }
    
    private static boolean checkUsername(String username)
    {
        // A login must be 3 to 32 characters of ASCII letters, digits, '.', '-', '_' or '@':
        // "admin@site" passes, while "ad" fails on length and "jöran" fails on the non-ASCII
        // letter.
        int nameLength = username.length();
        if (nameLength < 3 || nameLength > 32)
        {
            return false;
        }
        for (int i = 0; i < nameLength; i++)
        {
            char c = username.charAt(i);
            if (c <= 'z' && c >= 'a' || 
                c <= 'Z' && c >= 'A' || 
                c <= '9' && c >= '0' || 
                c == '.' || c == '-' || c == '_' || c == '@')
            {
                //allowed character
            } 
            else 
            {
                return false;
            }
        }
        
        return true;
    }
    
    private static void rollback(Customer customer, String emailAddress)
    {
        // Only the customer record is deleted, through the customer DAO.
        DaoManager.getInstance().getCustomerDao().deleteCustomer(customer);
    }

    private void write(HttpServletResponse response, String message) throws IOException
    {
        response.setContentType("text/html");

        ServletOutputStream os = response.getOutputStream();
        os.print("<div class=\"roundcpanel roundcpanel-gray\" style=\"color:#347C17; padding:20px; font-size: 1.5em;font-family:'Lucida Grande','Lucida Sans Unicode',Verdana,sans-serif;\">");
        // The message is printed unescaped, so callers escape any user-supplied part themselves,
        // as the company name and site name are escaped before being passed in.
        os.print(message);
        os.print("</div>");
        os.flush();
    }

    private void error(HttpServletResponse response, String message) throws IOException
    {
        response.setContentType("text/html");

        ServletOutputStream os = response.getOutputStream();
        os.print("<div class=\"roundcpanel roundcpanel-gray\" style=\"color:red; padding:20px; font-size: 1.5em;font-family:'Lucida Grande','Lucida Sans Unicode',Verdana,sans-serif;\">");
        // This matches write except for the red text colour; the message is printed unescaped.
        os.print(message);
        os.print("</div>");
        os.flush();
    }
    
	private static String getParameter(HttpServletRequest request, String key)
	{
		return getParameter(request, key, false);
	}
	
	private static String getParameter(HttpServletRequest request, String key, boolean lowerCase)
	{
		String value = request.getParameter(key);
		if (value == null)
		{
			// A missing parameter becomes "", so callers' null checks never match and empty values
			// fail their length checks instead.
			return "";
		}
		
		value = value.trim();
		if (lowerCase)
		{
			return value.toLowerCase();
		}
		
		return value;
	}
}
