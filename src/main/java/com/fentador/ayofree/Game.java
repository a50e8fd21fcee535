package com.fentador.ayofree;

public class Game
{
	/**
	 * Index 0 is unused. Pits 1-6 belong to player 2 and pits 7-12 to player 1.
	 */
	public int content[] = new int[]{0,4,4,4,4,4,4,4,4,4,4,4,4}; //Content of pits
	public int ownership[] = new int[]{0,2,2,2,2,2,2,1,1,1,1,1,1};
	public int Stack1 = 0; //Stack1 and Stack2 are the stacks of 
	public int Stack2 = 0; //the two players
	public int currplayer = 2;
	public int playbase = 0;
	public int depth = 0;
}
