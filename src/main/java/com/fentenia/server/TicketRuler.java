/*
 * Stores and reads a customer's ticket rules and notification rules, each serialized as XML
 * through ObjectXMLConvertor, and runs them when a ticket event happens. Each read binds this
 * dao's customer id, so an instance only sees its own customer's rules. applyRules loads the
 * enabled rules of a trigger and, on creation, adds the "request received" notification. It then
 * changes the ticket in memory and mails notifications through sendEmail, leaving the save to the
 * caller. addTicketRule writes each rule's trigger ordinal to type_c, the value that applyRules
 * and getTicketRules select by.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.client.data.SMTPSettings;
import com.common.server.Dao4Customer;
import com.common.server.MailSender;
import com.common.server.SQL;
import com.common.server.ServerUtils;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.NotificationRules;
import com.fentenia.data.RuleBase;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.User;
import com.fentenia.server.mail.EmailEngine;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Ticket rules (fm_ticket_rule, the rule as XML, its type the ordinal of its trigger) and the
 * customer's notification rules (fm_notification_rule). applyRules runs the enabled rules of a
 * trigger on a ticket: it sets the status or assignee, or mails a notification.
 */
public class TicketRuler extends Dao4Customer {
    private static Log _logger = LogFactory.getLog(TicketRuler.class);

    public TicketRuler(long customerID) {
        super(customerID);
    }

    /**
     * The stored type_c is the trigger's ordinal for a TicketRule that has a trigger, else 0. A
     * rule of another RuleBase kind, or one without a trigger, is therefore stored as 0 and is
     * read back under whichever trigger has ordinal 0.
     */
    private static short typeOf(RuleBase rule) {
        return rule instanceof TicketRule && ((TicketRule) rule).getTrigger() != null
            ? (short) ((TicketRule) rule).getTrigger().ordinal() : 0;
    }

    /**
     * Runs a rule query whose first placeholder is the customer id and whose further placeholders
     * take the values in order; for example, applyRules binds the trigger ordinal at 2. Each row's
     * rule_c is parsed back into a rule and given the row's id_c, since the id is kept in its own
     * column. On an SQLException it logs and returns the rules read so far, possibly none, so
     * callers cannot tell an error from an empty result.
     */
    private List<RuleBase> readRules(String sql, Object... values) {
        List<RuleBase> rules = new ArrayList<RuleBase>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, getCustomerID());
            for (int i = 0; i < values.length; i++) {
                pstmt.setObject(i + 2, values[i]);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                RuleBase rule = (RuleBase) ObjectXMLConvertor.getInstance().fromXML(rs.getString("rule_c"));
                rule.setID(rs.getLong("id_c"));
                rules.add(rule);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return rules;
    }

    /**
     * Applies the actions of the customer's enabled rules of the trigger to the ticket (status,
     * assignee, mail). Returns true when the ticket changed, so that the caller saves it.
     */
    public boolean applyRules(Ticket ticket, TicketHistory history, TicketRule.Trigger trigger) {
        // A null ticket gives false without reading any rule.
        if (ticket == null) return false;
        boolean updated = false;
        // Rules run in ascending id order, so when two rules set the status or the assignee, the
        // one with the higher id is applied last and wins.
        List<RuleBase> rules = readRules("SELECT id_c, rule_c FROM fm_ticket_rule WHERE customer_id_c=? AND type_c=? AND enabled_c=1 ORDER BY id_c",
            (short) trigger.ordinal());
        // on CREATED the customer's enabled "request received" notification rule runs too
        NotificationRules notification = trigger == TicketRule.Trigger.CREATED ? getNotificationRules() : null;
        // The notification rule is appended after the trigger's own rules, so its mail is filled
        // from the ticket after their status and assignee changes.
        if (notification != null && notification.getReceived4EndUser() != null && notification.getReceived4EndUser().isEnabled())
            rules.add(notification.getReceived4EndUser());
        for (RuleBase rule : rules) {
            TicketRuleAction[] actions = ((TicketRule) rule).getTicketRuleActions();
            // A rule without actions is skipped.
            if (actions == null) continue;
            for (TicketRuleAction action : actions) {
                if (action.getAction() == TicketRuleAction.Action.SET_STATUS) {
                    TicketStatus status = (TicketStatus) action.getValue();
                    // Statuses are compared by id, so setting the status the ticket already has is
                    // not a change; for example, ticket status 1 and action status 1 leave updated
                    // false.
                    if (ticket.getStatus() == null || ticket.getStatus().getID() != status.getID()) {
                        ticket.setStatus(status);
                        updated = true;
                    }
                } else if (action.getAction() == TicketRuleAction.Action.ASSIGN_TO) {
                    User tech = (User) action.getValue();
                    // The tech is set only when not already among the assignees, so running the
                    // rule again on an assigned ticket reports no change.
                    if (ticket.getAssignTechs() == null || !ticket.getAssignTechs().contains(tech)) {
                        ticket.setAssignTech(tech);
                        updated = true;
                    }
                } else if (action.getAction() == TicketRuleAction.Action.SEND_EMAIL) {
                    // Mails never set updated, so a rule that only sends mail makes applyRules
                    // return false. Without a history the tokens get no operator.
                    sendEmail(ticket, history == null ? null : history.getOperator(), (EmailNotification) action.getValue());
                }
            }
        }
        return updated;
    }

    /**
     * Mails the notification, its tokens filled from the ticket, to its user's primary address (the
     * ticket's requester for User.REQUESTER) through the customer's first SMTP account, else the
     * primary one; with appendValidationUrlIfNoValidated a recipient not validated gets the
     * web-client link at the end. Nothing is sent without an address or an account.
     */
    private void sendEmail(Ticket ticket, User operator, EmailNotification notification) {
        User to = notification.getTo();
        // A notification with no user, or with the REQUESTER placeholder (matched by id), goes to
        // the ticket's creator.
        if (to == null || to.getId() == User.REQUESTER.getId()) {
            to = ticket.getCreator();
        }
        // Without a creator nothing is sent, even when the notification names a specific user.
        if (to == null || ticket.getCreator() == null) return;
        // The recipient is loaded again by id, so its current primary address and validation state
        // are used rather than what the rule stored.
        User recipient = DaoManager.getInstance().getUserDao(getCustomerID()).getUser(to.getId());
        if (recipient == null || recipient.getPrimaryEmail() == null) return;
        try {
            List<SMTPSettings> smtps = DaoManager.getInstance().getEmailDao(getCustomerID()).getSMTPs(true);
            // An empty account list falls back to the customer dao's primary SMTP account; if that
            // is null too, the mail is dropped without a log entry.
            SMTPSettings smtp = smtps.isEmpty() ? DaoManager.getInstance().getCustomerDao().getPrimarySMTP() : smtps.get(0);
            if (smtp == null) return;
            // Subject and body are both filled from the ticket and operator. The validation link
            // is appended after the filling, so its text is never token-replaced.
            String content = TicketDao.replaceTokens(notification.getContent(), ticket, operator);
            if (notification.isAppendValidationUrlIfNoValidated() && !recipient.isValidated())
                content += ServerUtils.replaceURL("<p>$url</p>", "$url", EmailEngine.link(
                    DaoManager.getInstance().getCustomerDao().getCustomer(getCustomerID()), recipient, "web-client&k="));
            // One recipient, sent as UTF-8 HTML. SQL and IO failures are logged and not passed on,
            // so applyRules goes on with the next action.
            new MailSender(smtp).sendMail(new String[]{recipient.getPrimaryEmail().getEmail()},
                TicketDao.replaceTokens(notification.getSubject(), ticket, operator), content, "text/html;charset=UTF-8", null);
        } catch (SQLException e) {
            _logger.error("", e);
        } catch (IOException e) {
            _logger.error("", e);
        }
    }

    /** A page of the customer's rules of the type (trigger ordinal); returns the number of all of them. */
    public int getTicketRules(SimplePagingConfig pagingConfig, List<RuleBase> rules, short type) {
        String sql = "SELECT id_c, rule_c FROM fm_ticket_rule WHERE customer_id_c=? AND type_c=?";
        // The total comes from reading and parsing every matching row, and the page from a second
        // query. Neither filters on enabled_c, so disabled rules are listed and counted too.
        int total = readRules(sql, type).size();
        // The page rows are appended to the caller's list, which is not cleared first.
        rules.addAll(readRules(SQL.getInstance().getPagingSQL(sql + " ORDER BY id_c", pagingConfig.getOffset(), pagingConfig.getLimit()), type));
        return total;
    }

    public RuleBase getTicketRule(long ruleID) {
        // The rule id is bound at 2 after the customer id, so another customer's rule id gives
        // null, as does an SQL error.
        List<RuleBase> rules = readRules("SELECT id_c, rule_c FROM fm_ticket_rule WHERE customer_id_c=? AND id_c=?", ruleID);
        return rules.isEmpty() ? null : rules.get(0);
    }

    /** Adds the rule (id 0 or less) or replaces it; null on an error. */
    public RuleBase addTicketRule(RuleBase rule) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // A new rule gets its id before toXML runs, so the stored XML and id_c carry the same
            // id.
            if (rule.getID() <= 0) {
                rule.setID(nextID());
                pstmt = conn.prepareStatement("INSERT INTO fm_ticket_rule (type_c, name_c, enabled_c, rule_c, id_c, customer_id_c) VALUES (?,?,?,?,?,?)");
            } else {
                pstmt = conn.prepareStatement("UPDATE fm_ticket_rule SET type_c=?, name_c=?, enabled_c=?, rule_c=? WHERE id_c=? AND customer_id_c=?");
            }
            // The INSERT and the UPDATE list their placeholders in the same order (type, name,
            // enabled, XML, id, customer), so one set of bindings serves both.
            pstmt.setShort(1, typeOf(rule));
            pstmt.setString(2, rule.getName());
            pstmt.setInt(3, rule.isEnabled() ? 1 : 0);
            pstmt.setString(4, ObjectXMLConvertor.getInstance().toXML(rule));
            pstmt.setLong(5, rule.getID());
            pstmt.setLong(6, getCustomerID());
            // No changed row, as when the id belongs to another customer or no longer exists,
            // gives null.
            if (pstmt.executeUpdate() == 0) return null;
            return rule;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return null;
    }

    public boolean deleteTicketRule(long ruleID) {
        return deleteTicketRules(new long[]{ruleID});
    }

    /**
     * Reuses one statement for every id and returns true only when each id removed exactly one
     * row. With ids {5, 7, 9} where 7 is missing, 2 differs from 3 and false is returned, while 5
     * and 9 stay deleted. A repeated id removes nothing the second time, so it also gives false;
     * an empty array gives true.
     */
    public boolean deleteTicketRules(long[] ruleIDs) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement("DELETE FROM fm_ticket_rule WHERE id_c=? AND customer_id_c=?");
            int deleted = 0;
            for (long id : ruleIDs) {
                pstmt.setLong(1, id);
                pstmt.setLong(2, getCustomerID());
                deleted += pstmt.executeUpdate();
            }
            return deleted == ruleIDs.length;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return false;
    }

    /** Stores the rules of the customer they name; "succeed" or "failed". */
    public String storeNotificationRules(NotificationRules rules) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // The customer id comes from the rules object, not from this dao. When the insert
            // meets an existing key, MySQL's ON DUPLICATE KEY UPDATE replaces only rules_c. Any
            // SQL error gives "failed".
            pstmt = conn.prepareStatement("INSERT INTO fm_notification_rule (customer_id_c, rules_c) VALUES (?,?) "
                + "ON DUPLICATE KEY UPDATE rules_c=VALUES(rules_c)");
            pstmt.setLong(1, rules.getCustomerID());
            pstmt.setString(2, ObjectXMLConvertor.getInstance().toXML(rules));
            pstmt.executeUpdate();
            return "succeed";
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, null);
        }
        return "failed";
    }

    /** The customer's notification rules, null when none are stored. */
    public NotificationRules getNotificationRules() {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement("SELECT rules_c FROM fm_notification_rule WHERE customer_id_c=?");
            pstmt.setLong(1, getCustomerID());
            rs = pstmt.executeQuery();
            // Only the first row is read. An SQL error also gives null, and applyRules then adds
            // no received notification.
            if (rs.next()) {
                return (NotificationRules) ObjectXMLConvertor.getInstance().fromXML(rs.getString(1));
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, pstmt, rs);
        }
        return null;
    }
}
