1 "Juva Ltd" "say ""hi""" 42.5 ? yes
2 "Oy A&B" - 7 01/02/2024 no
.
PSC
filename=Customer
records=0000000000002
cpstream=ISO8859-1
.
0000000066
