package wineserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The in-memory records of the stand-in server; WineServer turns them into the JSON the app parses. */
final class Model {
	private Model() {
	}

	static final class Account {
		String id, phone, password, nick, image = "", userType = "0", inviteCode = "";
		/** Registrations made with this account's invite code, oldest first. */
		final List<Usage> usages = new ArrayList<>();
	}

	record Usage(String msg, String addTime) {
	}

	static final class Cabinet {
		String id, owner, name, image, background, addTime;
		int rows, columns, order;
	}

	/** A wine of a user (or of the catalog when owner is null); row and column are 0-based slots. */
	static final class Wine {
		String id, owner, cabId = "";
		int row, column;
		/** The string keys of a wine item (wine_name, is_drunk, open_time, ...). */
		final Map<String, String> f = new LinkedHashMap<>();
		final List<Image> images = new ArrayList<>();
	}

	record Image(String url, int order, String type) {
	}

	static final class Comment {
		String id, owner, wineName, score, content, year, price, location, addTime;
		boolean onlyMe;
		final List<String> images = new ArrayList<>();
	}
}
