(note
Alang en
(to
-Tove
)to
(body
-Path: C:\\temp\tdone
)body
)note
