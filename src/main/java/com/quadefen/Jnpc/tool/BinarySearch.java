package com.quadefen.Jnpc.tool;

public class BinarySearch
{
   public static final int NOT_FOUND = -1;

   /**
    * Performs the standard binary search.
    * @return index where item is found, or NOT_FOUND if not found.
    */
   public static int binarySearch( Comparable [ ] a, Comparable x )
   {
       int low = 0;
       int high = a.length - 1;

       while( low <= high )
       {
           int mid = ( low + high ) / 2;

           if( a[ mid ].compareTo( x ) < 0 )
               low = mid + 1;
           else if( a[ mid ].compareTo( x ) > 0 )
               high = mid - 1;
           else
               return mid;      // Found
       }
       return NOT_FOUND;        // NOT_FOUND is defined as -1
   }



   
   public static void main( String [ ] args )
   {
       int SIZE = 8;
       Integer [ ] a = new Integer[ SIZE ];

       for( int i = 0; i < SIZE; ++i )
           a[ i ] = new Integer( i * 2 );


       // Values are 0,2,…,14, so even j is found at j/2 and odd j gives -1.
       for( int j = 0; j < SIZE * 2; ++j )
           System.out.println( "Found " + j + " at " +
                                binarySearch( a, new Integer( j ) ) );
   }

   
   
}
