/*
 * Keeps two Lucene 3.6 indexes on disk, one for tickets and one for FAQs, each in its own folder
 * and each served by one lazily made subclass instance. Writes go through update, which opens a
 * writer, adds, replaces or deletes one document keyed by its untokenized id field, and then
 * closes the writer. Searches open a fresh IndexSearcher through createSearcher. Documents start
 * from newDocument, and text strips tags from text fields before they are analyzed with the same
 * StandardAnalyzer that FAQ searches use.
 */
package com.fentenia.server;

import com.fentenia.data.FAQ;
import com.fentenia.data.Ticket;
import com.fentenia.data.User;

import java.io.File;
import java.io.IOException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * The Lucene indexes of tickets and FAQs, one folder each under the server's data folder
 * (ServerConfig.getServerDataPath() + "index/"). Every document carries its "id" and its "customer".
 */
public class Indexer {
    private static Log _logger = LogFactory.getLog(Indexer.class);

    /**
     * There is one instance per index, so the synchronized update serializes every write to a
     * folder.
     */
    private static TicketIndexer ticketIndexer;
    private static FaqIndexer faqIndexer;

    private final String name;

    Indexer(String name) {
        this.name = name;
    }

    public static synchronized TicketIndexer getTicketIndexer() {
        if (ticketIndexer == null) {
            ticketIndexer = new TicketIndexer();
        }
        return ticketIndexer;
    }

    public static synchronized FaqIndexer getFaqIndexer() {
        if (faqIndexer == null) {
            faqIndexer = new FaqIndexer();
        }
        return faqIndexer;
    }

    File getIndexDir() {
        // For the FAQ index this is the server home plus "/data/index/faqs".
        return new File(ServerConfig.getInstance().getServerDataPath() + "index/" + name);
    }

    static StandardAnalyzer analyzer() {
        return new StandardAnalyzer(Version.LUCENE_36);
    }

    /** A searcher over the index as it is now; the caller closes it. */
    public IndexSearcher createSearcher() throws IOException {
        File dir = getIndexDir();
        if (!IndexReader.indexExists(FSDirectory.open(dir))) {
            // an empty index, so a search before the first document finds nothing
            update(null, null);
        }
        // opened on the folder, so closing the searcher closes its reader too
        return new IndexSearcher(FSDirectory.open(dir));
    }

    /** Replaces the document of the id (deletes it when doc is null). */
    synchronized void update(String id, Document doc) throws IOException {
        File dir = getIndexDir();
        dir.mkdirs();
        // A new writer is opened on each call, so the folder's lock is held only while this method
        // runs, and close commits the change. If no index exists yet, opening the writer creates
        // one, which createSearcher relies on.
        IndexWriter writer = new IndexWriter(FSDirectory.open(dir), new IndexWriterConfig(Version.LUCENE_36, analyzer()));
        try {
            if (id != null) {
                if (doc == null) {
                    writer.deleteDocuments(new Term("id", id));
                } else {
                    // updateDocument deletes every document whose id term matches and then adds
                    // doc, so re-indexing leaves one copy.
                    writer.updateDocument(new Term("id", id), doc);
                }
            }
        } finally {
            writer.close();
        }
    }

    static Document newDocument(long id, long customerID) {
        Document doc = new Document();
        // NOT_ANALYZED keeps the id and the customer as one exact term each, which the Term
        // lookups in update and search need.
        doc.add(new Field("id", String.valueOf(id), Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("customer", String.valueOf(customerID), Field.Store.YES, Field.Index.NOT_ANALYZED));
        return doc;
    }

    static String text(String html) {
        // Each tag becomes a space, so "<b>Hi</b>there" gives " Hi there" and the words on both
        // sides of a tag stay apart; null gives an empty string.
        return html == null ? "" : html.replaceAll("<[^>]*>", " ");
    }

    public static class TicketIndexer extends Indexer {
        TicketIndexer() {
            super("tickets");
        }

        public void index(Ticket ticket, String description) {
            try {
                Document doc = newDocument(ticket.getID(), ticket.getCustomerID());
                // Subject and description are indexed but not stored, so only id and customer can
                // be read back from a hit.
                doc.add(new Field("subject", ticket.getSubject() == null ? "" : ticket.getSubject(), Field.Store.NO, Field.Index.ANALYZED));
                doc.add(new Field("description", text(description), Field.Store.NO, Field.Index.ANALYZED));
                update(String.valueOf(ticket.getID()), doc);
            } catch (IOException e) {
                _logger.error("", e);
            }
        }

        public void delete(long ticketID) {
            try {
                update(String.valueOf(ticketID), null);
            } catch (IOException e) {
                _logger.error("", e);
            }
        }
    }

    public static class FaqIndexer extends Indexer {
        FaqIndexer() {
            super("faqs");
        }

        /**
         * Here the customer id comes from the caller, not from the FAQ.
         */
        public void index(long customerID, FAQ faq) {
            try {
                Document doc = newDocument(faq.getID(), customerID);
                doc.add(new Field("question", text(faq.getQuestion()), Field.Store.NO, Field.Index.ANALYZED));
                doc.add(new Field("answer", text(faq.getAnswer()), Field.Store.NO, Field.Index.ANALYZED));
                // visible is one exact term, "1" or "0", which search matches for end users.
                doc.add(new Field("visible", faq.isVisible() ? "1" : "0", Field.Store.NO, Field.Index.NOT_ANALYZED));
                update(String.valueOf(faq.getID()), doc);
            } catch (IOException e) {
                _logger.error("", e);
            }
        }

        public void delete(long faqID) {
            try {
                update(String.valueOf(faqID), null);
            } catch (IOException e) {
                _logger.error("", e);
            }
        }

        /**
         * FAQs of the user's customer matching the keyword in question or answer; end users (role 3)
         * find only visible ones. The collector keeps every hit.
         */
        public static TopScoreDocCollector search(IndexSearcher searcher, User user, String keyword) throws IOException, ParseException {
            BooleanQuery query = new BooleanQuery();
            query.add(new MultiFieldQueryParser(Version.LUCENE_36, new String[]{"question", "answer"}, analyzer())
                .parse(MultiFieldQueryParser.escape(keyword)), BooleanClause.Occur.MUST);
            query.add(new TermQuery(new Term("customer", String.valueOf(user.getCustomerID()))), BooleanClause.Occur.MUST);
            if (user.getRole() == 3) {
                query.add(new TermQuery(new Term("visible", "1")), BooleanClause.Occur.MUST);
            }
            // On an empty index maxDoc is 0, and create needs at least one hit slot, hence the
            // floor of 1. The true tells the collector that documents arrive in order.
            TopScoreDocCollector collector = TopScoreDocCollector.create(Math.max(1, searcher.maxDoc()), true);
            searcher.search(query, collector);
            return collector;
        }
    }
}
