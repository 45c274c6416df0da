package com.welredex.ultralitej16.example;

import com.welredex.ultralitej16.ConfigFile;
import com.welredex.ultralitej16.Connection;
import com.welredex.ultralitej16.DatabaseManager;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ResultSet;
import com.welredex.ultralitej16.ULjException;

/**
 * Short example of the library: creates a file database (default example.ulj,
 * an existing file of that name is replaced), creates a table, inserts rows
 * through host variables, queries them with WHERE and ORDER BY, and releases.
 */
public class Example {

	public static void main(String[] args) throws ULjException {
		ConfigFile config = DatabaseManager.createConfigurationFile(
				args.length > 0 ? args[0] : "example.ulj");
		Connection conn = DatabaseManager.createDatabase(config);

		PreparedStatement ps = conn.prepareStatement(
				"CREATE TABLE fruit (id INT NOT NULL PRIMARY KEY, name VARCHAR(20) NOT NULL, price NUMERIC(6,2))");
		ps.execute();
		ps.close();

		String[] names = { "pear", "apple", "plum", "cherry" };
		String[] prices = { "1.20", "0.80", "2.50", "4.10" };
		ps = conn.prepareStatement("INSERT INTO fruit (id, name, price) VALUES (?, ?, ?)");
		for (int i = 0; i < names.length; i++) {
			ps.set(1, i + 1);
			ps.set(2, names[i]);
			ps.set(3, conn.createDecimalNumber(6, 2, prices[i]));
			ps.execute();
		}
		ps.close();
		conn.commit();

		ps = conn.prepareStatement(
				"SELECT id, name, price FROM fruit WHERE price < :max ORDER BY name");
		ps.set("max", 3.0);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			System.out.println(rs.getInt(1) + " " + rs.getString("name") + " " + rs.getString(3));
		}
		rs.close();
		ps.close();

		conn.release();
		System.out.println("database " + config.getDatabaseName() + " released");
	}
}
