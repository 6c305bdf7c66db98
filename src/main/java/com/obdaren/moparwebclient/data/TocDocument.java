package com.obdaren.moparwebclient.data;

import android.text.Html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * JSON deserialization class containing nested information about the article list.
 */
public class TocDocument
{
	/**
	 * The title of the article.
	 */
	private String title;

	/**
	 * The reference used to retrieve an article.
	 */
	private String ref;

	/**
	 * The nesting of the Toc data.
	 */
	private TocDocument[] documents;

	/**
	 * The title of the article, without any HTML tags.
	 *
	 * @return The title.
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * Gets the reference string to use when requesting the article.
	 *
	 * @return The reference string.
	 */
	public String getRef()
	{
		return ref;
	}

	/**
	 * The nesting of the Toc data for this Toc data. Will return null if there is no nested Toc data.
	 *
	 * @return The Toc data, or null.
	 */
	public TocDocument[] getDocuments()
	{
		return documents != null ? Arrays.copyOf(documents, documents.length) : null;
	}

	// Maintains access to the toc document item by ref number.

	/**
	 * Lookup for table of contents document data by ref.
	 */
	private static HashMap<String, TocDocument> docLookupByRef;

	/**
	 * Gets a specific instance of {@link TocDocument} from the nested table of contents data.
	 *
	 * @param ref The document reference.
	 * @return The instance of {@link TocDocument} that has the specified ref.
	 */
	public static TocDocument getDocFromRef(String ref)
	{
		// The map is static and filled only by completeDoc, so it is null until some filter run
		// accepts a document. Refs from earlier runs stay in it.
		return docLookupByRef.get(ref);
	}

	/**
	 * Filter the unwanted TocDocuments.
	 *
	 * @param thisDoc       The document currently being handled, or null when done.
	 * @param pendingDocs   The documents still to be handled.
	 * @param completedDocs The documents accepted so far.
	 * @return The accepted documents.
	 */
	private static ArrayList<TocDocument> filterDownDocuments(TocDocument thisDoc, ArrayList<TocDocument> pendingDocs, ArrayList<TocDocument> completedDocs)
	{
		// Titles must match exactly and are compared before HTML is stripped, because completeDoc
		// strips it only after acceptance.
		ArrayList<String> filteredTitles = new ArrayList<String>(Arrays.asList("Front Cover", "Rear Cover"));
		// Null is the end marker, passed once no documents are pending. An untitled document
		// without children falls to the last branch and is dropped.
		if (thisDoc == null)
		{
			return completedDocs;
		}
		else if (thisDoc.getTitle() != null && (thisDoc.getDocuments() == null || thisDoc.getDocuments().length == 0))
		{
			// No nested documents, and it appears in our filter list. Skip it.
			if (filteredTitles.contains(thisDoc.getTitle()))
			{
				return skipDoc(pendingDocs, completedDocs);
			}
			else
			{
				// No nested documents, and it does not appear in our filter list. Keep it.
				return completeDoc(thisDoc, pendingDocs, completedDocs);
			}
		}
		else if (thisDoc.getTitle() != null && thisDoc.getDocuments() != null && thisDoc.getDocuments().length > 0)
		{
			if (filteredTitles.contains(thisDoc.getTitle()))
			{
				// This item should be skipped, but it has nested documents. Skip it, and the nested documents.
				return skipDoc(pendingDocs, completedDocs);
			}
			else
			{
				// Filter any nested documents.
				thisDoc.documents = filterNestedDocuments(thisDoc);

				// Passively accept it.
				return completeDoc(thisDoc, pendingDocs, completedDocs);
			}
		}
		else if (thisDoc.getTitle() == null && thisDoc.getDocuments() != null && thisDoc.getDocuments().length > 0)
		{
			// This item has no title, but has nested documents. Filter the nested documents, and add them to the previous item in the fully filtered set.
			TocDocument fullDoc = completedDocs.get(completedDocs.size() - 1);
			// An untitled entry with children replaces the nested list of the last accepted
			// document instead of adding a row. Example: [A, (untitled: B, C)] gives A with
			// children [B, C]. This needs a document accepted earlier in the same list.
			fullDoc.documents = filterNestedDocuments(thisDoc);
			if (pendingDocs.size() == 0)
			{
				return filterDownDocuments(null, pendingDocs, completedDocs);
			}
			else
			{
				TocDocument doc = pendingDocs.get(0);
				pendingDocs.remove(0);
				return filterDownDocuments(doc, pendingDocs, completedDocs);
			}
		}
		else
		{
			// Done. If there is more to do, keep doing it.
			return skipDoc(pendingDocs, completedDocs);
		}
	}

	/**
	 * Filter the nested Toc document data of an Toc document instance.
	 *
	 * @param doc The document with Toc data to by filtered.
	 * @return The resulting array of sub-documents.
	 */
	private static TocDocument[] filterNestedDocuments(TocDocument doc)
	{
		// Both callers pass only documents with at least one child, so get(0) exists. The list is
		// built from a copy, so removals leave the array alone.
		ArrayList<TocDocument> pendingNestedDocs = new ArrayList<TocDocument>(Arrays.asList(doc.getDocuments()));
		TocDocument subDoc = pendingNestedDocs.get(0);
		pendingNestedDocs.remove(0);
		ArrayList<TocDocument> filteredNestedDocs = filterDownDocuments(subDoc, pendingNestedDocs, new ArrayList<TocDocument>());
		return filteredNestedDocs.toArray(new TocDocument[filteredNestedDocs.size()]);
	}

	/**
	 * Add a document to the completed list and updates the document lookup by reference table.
	 *
	 * @param thisDoc       The document to accept.
	 * @param pendingDocs   The documents still to be handled.
	 * @param completedDocs The documents accepted so far.
	 * @return The accepted documents.
	 */
	private static ArrayList<TocDocument> completeDoc(TocDocument thisDoc, ArrayList<TocDocument> pendingDocs, ArrayList<TocDocument> completedDocs)
	{
		// The title is non-null here because every caller checks it first. Markup is stripped
		// once, on acceptance.
		thisDoc.title = Html.fromHtml(thisDoc.title).toString();
		completedDocs.add(thisDoc);
		if (docLookupByRef == null)
		{
			docLookupByRef = new HashMap<String, TocDocument>();
		}
		// A later document with the same ref replaces the earlier entry.
		docLookupByRef.put(thisDoc.ref, thisDoc);
		return skipDoc(pendingDocs, completedDocs);
	}

	/**
	 * Advances to the next table of contents document for handling.
	 *
	 * @param pendingDocs   The documents still to be handled.
	 * @param completedDocs The documents accepted so far.
	 * @return The accepted documents.
	 */
	private static ArrayList<TocDocument> skipDoc(ArrayList<TocDocument> pendingDocs, ArrayList<TocDocument> completedDocs)
	{
		if (pendingDocs.size() == 0)
		{
			return filterDownDocuments(null, pendingDocs, completedDocs);
		}
		else
		{
			TocDocument doc = pendingDocs.get(0);
			pendingDocs.remove(0);
			// Each handled document adds stack frames to the recursion, so depth grows with list
			// length.
			return filterDownDocuments(doc, pendingDocs, completedDocs);
		}
	}

	/**
	 * Filters the table of contents documents, and saves the filtered lookup by reference table for later use.
	 *
	 * @param allDocs The top level documents to filter.
	 * @return The filtered documents.
	 */
	public static TocDocument[] filterDocuments(ArrayList<TocDocument> allDocs)
	{
		// An empty list returns an empty array and leaves the lookup map untouched.
		if (allDocs.size() != 0)
		{
			TocDocument doc = allDocs.get(0);
			if (allDocs.size() != 0)
			{
				allDocs.remove(0);
			}
			// The caller's list is consumed, with entries removed as they are handled; the result
			// is a new list.
			allDocs = filterDownDocuments(doc, allDocs, new ArrayList<TocDocument>());
		}
		return allDocs.toArray(new TocDocument[allDocs.size()]);
	}
}
