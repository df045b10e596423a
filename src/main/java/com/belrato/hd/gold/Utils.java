/*
 * Provides static helpers. There are three blocking HttpURLConnection calls that each return an
 * HttpResponse holding a status code and the body text, using code 1 and the exception message
 * when I/O fails. There is also an ordering routine for five-card poker hands encoded as integers,
 * where rank is value % 13 and suit is value / 13. Small helpers parse integers and turn URI query
 * parameters into a map. Each request opens its own connection, reads the body line by line and
 * disconnects in finally.
 */
package com.belrato.hd.gold;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Utils {

	private static final String TAG = "Utils";

	/**
	 * Sends a POST with no body; the request goes out when getResponseCode is called.
	 */
	public static HttpResponse postHTTP(String myurl) {
		Log.d(TAG, "In postHTTP");

		HttpURLConnection conn = null;
		HttpResponse httpResponse = null;

		try {
			//Create connection
			conn = (HttpURLConnection) new URL(myurl)
					.openConnection();

			conn.setDoOutput(true);
			conn.setDoInput(true);


			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 ( compatible ) ");
			conn.setRequestProperty("Accept", "*/*");

			conn.setRequestMethod("POST");


			StringBuilder sb = new StringBuilder();
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "In postHTTP responseCode : "+ String.valueOf(responseCode));
			Log.d(TAG, "In postHTTP responseMessage : "+ conn.getResponseMessage());
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

			//Read server response
			String responsestr;
			// readLine strips line terminators and each line gets "\n" back, so a non-empty body
			// always ends with a newline and "\r\n" becomes "\n".
			while((responsestr = reader.readLine()) != null) {
				sb.append(responsestr);
				sb.append("\n");
			}
			reader.close();
			httpResponse = new HttpResponse(responseCode, sb.toString());
		} catch (FileNotFoundException e) {
			// getInputStream can throw FileNotFoundException for an error status such as 404. In
			// that case the result keeps the real status code, with the status message as its
			// body.
			Log.d(TAG, "In postHTTP filenotfoundException : "+ e.getMessage());
			e.printStackTrace();
			try {
				httpResponse = new HttpResponse(conn.getResponseCode(), conn.getResponseMessage());
			} catch (IOException e1) {
				Log.d(TAG, "In postHTTP io_exception : "+ e1.getMessage());
				e1.printStackTrace();
				// Code 1 is not a real HTTP status, so it marks a transport failure; the body is
				// the exception message, which may be null.
				httpResponse = new HttpResponse(1, e1.getMessage());
			}
		} catch (IOException e) {
			Log.d(TAG, "In postHTTP io_exception : "+ e.getMessage());
			e.printStackTrace();
			httpResponse = new HttpResponse(1, e.getMessage());
		}
		finally {
			if(conn != null) {
				Log.d(TAG, "In postHTTP closing connection");
				conn.disconnect();
			}
		}

		return httpResponse;
	}

	public static HttpResponse postRequest(String myurl, String postData) {
		Log.d(TAG, "In postHTTP");

		HttpURLConnection conn = null;
		HttpResponse httpResponse = null;

		try {
			//Create connection
			conn = (HttpURLConnection) new URL(myurl)
					.openConnection();

			conn.setDoOutput(true);
			conn.setDoInput(true);

			// The fixed length is the byte count in the writer's (default) charset.
			conn.setFixedLengthStreamingMode(postData.getBytes().length);

			conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			conn.setRequestProperty("Accept", "*/*");

			conn.setRequestMethod("POST");

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
			writer.write(postData);
			writer.flush();
			// The writer is closed before getResponseCode so the full fixed-length body is sent
			// before the response is awaited.
			writer.close();

			StringBuilder sb = new StringBuilder();
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "In postHTTP responseCode : " + String.valueOf(responseCode));
			Log.d(TAG, "In postHTTP responseMessage : " + conn.getResponseMessage());
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

			//Read server response
			String responsestr;
			while ((responsestr = reader.readLine()) != null) {
				sb.append(responsestr);
				sb.append("\n");
			}
			reader.close();
			httpResponse = new HttpResponse(responseCode, sb.toString());
		} catch (IOException e) {
			Log.d(TAG, "In postHTTP io_exception : " + e.getMessage());
			e.printStackTrace();
			httpResponse = new HttpResponse(1, e.getMessage());
		} finally {
			if (conn != null) {
				Log.d(TAG, "In postHTTP closing connection");
				conn.disconnect();
			}
		}

		return httpResponse;
	}

	public static HttpResponse sendGet(String myurl) {
		Log.d(TAG, "In postHTTP");

		HttpURLConnection conn = null;
		HttpResponse httpResponse = null;

		try {
			//Create connection
			conn = (HttpURLConnection) new URL(myurl)
					.openConnection();

			conn.setDoOutput(false);
			conn.setDoInput(true);

			// A length of 0 selects the default chunk size; it only affects a request body, which
			// this GET never writes.
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 ( compatible ) ");
			conn.setRequestProperty("Accept", "*/*");

			conn.setRequestMethod("GET");


			StringBuilder sb = new StringBuilder();
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "In postHTTP responseCode : "+ String.valueOf(responseCode));
			Log.d(TAG, "In postHTTP responseMessage : "+ conn.getResponseMessage());
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

			//Read server response
			String responsestr;
			while((responsestr = reader.readLine()) != null) {
				sb.append(responsestr);
				sb.append("\n");
			}
			reader.close();
			httpResponse = new HttpResponse(responseCode, sb.toString());
		} catch (IOException e) {
			Log.d(TAG, "In postHTTP io_exception : "+ e.getMessage());
			e.printStackTrace();
			httpResponse = new HttpResponse(1, e.getMessage());
		}
		finally {
			if(conn != null) {
				Log.d(TAG, "In postHTTP closing connection");
				conn.disconnect();
			}
		}

		return httpResponse;
	}

	// sum of an arithmetic progression with step 1
	public static int getApSum(Integer firstTerm, Integer numOfTerms) {
		// Sum of n consecutive integers from a, computed as n(2a+n-1)/2. For example, (1,4) gives
		// 4*5/2 = 10 and (9,4) gives 4*21/2 = 42. The product is always even, so the division is
		// exact.
		return (numOfTerms * (2 * firstTerm + (numOfTerms - 1) * 1)) / 2;
	}

	/**
	 * Returns the cards highest first: a straight in rank order, a flush in rank order, otherwise
	 * grouped by how many cards share a rank (largest group first). Null input gives an empty
	 * list. A non-numeric entry throws NumberFormatException, and the flush check reads five
	 * cards, so fewer than five throws IndexOutOfBoundsException.
	 */
	public static List<Integer> getSortedPokerCards(final String[] cards) {
		if(cards == null) {
			return new ArrayList<>();
		}
		ArrayList<Integer> convertedNums = new ArrayList<>();
		int sumOfCards = 0;
		for (String card : cards) {
			Integer value = Integer.parseInt(card);
			convertedNums.add(value);
			sumOfCards += value % 13;
		}

		// Tie-break weight for each suit. Because sorting is reversed, suit 1 comes first among
		// cards of equal rank, then 3, then 2, then 0.
		final HashMap<Integer, Integer> suitPriority = new HashMap<Integer, Integer>() {{
			put(0, 1);
			put(1, 4);
			put(2, 2);
			put(3, 3);
		}};

		Comparator<Integer> suitComparator = new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				//Suit = (value / 13), ordered by its priority in suitPriority
				Integer leftSuit = lhs / 13;
				Integer rightSuit = rhs / 13;
				// A value of 52 or more has a suit outside 0..3, so get returns null and unboxing
				// throws NullPointerException.
				return suitPriority.get(leftSuit) - suitPriority.get(rightSuit);
			}
		};

		Comparator<Integer> comparator = new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				//Normal rank sorting
				int leftRank = lhs % 13;
				int rightRank = rhs % 13;
				if (leftRank == rightRank) {
					//Same rank, sort by suit
					return suitComparator.compare(lhs, rhs);
				} else {
					//Rank 0 is the Ace, make it high instead of low
					if (leftRank == 0) {
						//Left is Ace
						return 1;
					} else if (rightRank == 0) {
						//Right is Ace
						return -1;
					} else {
						//Neither is Ace, normal returning as result
						return leftRank - rightRank;
					}
				}
			}
		};

		// Sort by rank, highest first
		Collections.sort(convertedNums, Collections.reverseOrder(comparator));

		// After the descending sort the last card has the lowest rank, because the Ace counts as
		// highest.
		int lowestCardValue = convertedNums.get(convertedNums.size() - 1);
		int lowestCardRank = lowestCardValue % 13;

		// if it is an Ace-low or Ace-high straight
		if (lowestCardRank == 1 && getApSum(1, 4) == sumOfCards) {
			// Ace-low straight, move the Ace to the end
			convertedNums.add(convertedNums.remove(0));
			// Taken when the lowest rank is 1 and the ranks sum to 10, as with Ace,2,3,4,5
			// (0+1+2+3+4). The sort gives A,5,4,3,2, and moving the Ace to the end yields
			// 5,4,3,2,A.
			return convertedNums;
		} else if (lowestCardRank == 9 && sumOfCards == getApSum(9,4) ||
				getApSum(lowestCardValue, 5) == sumOfCards) {
			// && binds tighter than ||. The first test matches 10 to Ace, whose ranks sum to
			// 9+10+11+12+0 = 42. The second compares the rank sum with 5v+10, where v is the
			// lowest card's value: for v = 2 that is 20, the sum of ranks 2 through 6.
			return convertedNums;
		} else {
			// all cards of one suit keep the rank order
			ArrayList<Integer> cln = (ArrayList<Integer>) convertedNums.clone();
			boolean diffSuit = false;
			for (int i=0; i<4; ++i) {
				// Compares neighbours by suit weight only; one mismatch among the first five cards
				// means the hand is not a flush.
				if (suitComparator.compare(cln.get(i), cln.get(i+1)) != 0) {
					diffSuit = true;
					break;
				}
			}
			if (!diffSuit) {
				return convertedNums;
			}
		}

		HashMap<Integer, Integer> rankCount = new HashMap<>();
		HashMap<Integer, ArrayList<Integer>> rankToCards = new HashMap<>();

		// Builds both a count per rank and the cards of each rank in the current descending order.
		for(Integer card : convertedNums) {

			Integer rank = card % 13;

			if (!rankCount.containsKey(rank))
				rankCount.put(rank, 0);

			if (!rankToCards.containsKey(rank))
				rankToCards.put(rank, new ArrayList<Integer>());

			rankCount.put(rank, rankCount.get(rank) + 1);
			rankToCards.get(rank).add(card);
		}


		HashMap<Integer, ArrayList<Integer>> cardsSeperated = new HashMap<>();
		ArrayList<Integer> finalSortedCards = new ArrayList<>();

		//group cards by how many cards share their rank
		for (Integer rank : rankCount.keySet()) {
			Integer count = rankCount.get(rank);
			if(!cardsSeperated.containsKey(count)) {
				cardsSeperated.put(count, new ArrayList<Integer>());
			}
			cardsSeperated.get(count).addAll(rankToCards.get(rank));
		}


		// Walks multiplicities from largest to smallest, so groups of more cards come first. For
		// example, ranks 7,7,7,12,12 give 7,7,7,12,12, and 12,12,4,4,8 give 12,12,4,4,8, with ties
		// inside a group sorted by rank.
		for(int i = convertedNums.size(); i > 0; i--) {
			if(cardsSeperated.containsKey(i)) {
				// Sort each group the same way
				Collections.sort(cardsSeperated.get(i), Collections.reverseOrder(comparator));
				finalSortedCards.addAll(cardsSeperated.get(i));
			}
		}
		return finalSortedCards;
	}

	static public boolean isParsable(String input) {
		boolean parsable = true;
		try {
			// Null, blank, or out-of-int-range input throws NumberFormatException and so yields
			// false.
			Integer.parseInt(input);
		} catch (NumberFormatException e) {
			parsable = false;
		}
		return parsable;
	}

	static public Map<String, String> getMapFromURIParams(Uri uri) {
		Set<String> paramKeySet = uri.getQueryParameterNames();
		Map<String, String> parameterMap = new LinkedHashMap<>();
		for (String paramKey: paramKeySet) {
			// For a repeated key, getQueryParameter returns the first decoded value, so later
			// values for that key are dropped.
			parameterMap.put(paramKey, uri.getQueryParameter(paramKey));
		}
		return parameterMap;
	}
}
