package TB.collab.ui;

/**
 * Fixed-size ring of ints; once full, each add overwrites the oldest entry. Integer.MIN_VALUE
 * marks slots that were never filled.
 */
public class Queue {
   private int data[];	// the data
   private int length;	// length of the queue
   private int maxlength;	// maximum length of the queue
   private int front;	// pointer to the front of the queue


   public Queue(int maximum) {
      maxlength = maximum;
      length = 0;
      front = -1;
      data = new int[maxlength];
      // set data to min int value
      for(int i = 0; i < maxlength; i++)
         data[i] = Integer.MIN_VALUE;
   } // constructor

   public int getElement(int i) {
      if((i < 0) || (i >= maxlength))
         return Integer.MIN_VALUE;
      // Element 0 is the newest, and element i sits i places before front, wrapping around. E.g.
      // maxlength 4, front 1, i 3: p = -2 + 4 = 2.
      int p = front - i;
      if(p < 0)
         p += maxlength;
      return data[p];
   } // getElement

   // empty the queue
   public void emptyQ() {
      length = 0;
      front = -1;
      for(int i = 0; i < maxlength; i++)
         data[i] = Integer.MIN_VALUE;
   }

   public int getMax() {
      int maximum = Integer.MIN_VALUE;
      for(int i = 0; i < maxlength; i++) {
         if(data[i] > maximum)
            maximum = data[i];
      } // for
      return maximum;
   }

   public int getMin() {
      int minimum = Integer.MAX_VALUE;
      for(int i = 0; i < maxlength; i++) {
         // Unfilled MIN_VALUE slots are skipped; if every slot is unfilled, MAX_VALUE is returned.
         if((data[i] > Integer.MIN_VALUE) && (data[i] < minimum))
            minimum = data[i];
      } // for
      return minimum;
   }

   // add a number to the queue
   public void addElement(int n) {
      // front starts at -1, so the first add lands in slot 0.
      front = (front + 1) % maxlength;
      data[front] = n;
      length = (length == maxlength ? maxlength : length + 1);
   }

   // gives number of elements in the Q
   public int getLength() {
      return length;
   }

} // Queue
