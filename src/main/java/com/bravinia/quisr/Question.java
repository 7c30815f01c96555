/*
 * Plain data holder: an id, a string list and three strings, with no behaviour.
 */
package com.bravinia.quisr;

import java.util.ArrayList;

public class Question {
	int id;
	ArrayList<String> antwort = new ArrayList<String>();
	String frage;
	String kategorie;
	String schwierigkeitsgrad;
	}
